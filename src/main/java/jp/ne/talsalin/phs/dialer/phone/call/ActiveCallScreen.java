/*
 * Drives the screen of a connected call: enter() takes the profile views that CallingScreen
 * stored, adds the in-call button panel, starts the on-screen chronometer and the status
 * notification, and exit() undoes the timers, the dial pad and the recording. Button clicks arrive
 * in onClick and lead to hold, speaker and Bluetooth routing, mute, the dial pad, profile sending
 * and call-memo recording. Hold state lives both in callState and in CallController, and
 * updateHoldState keeps them and the buttons in step, also when TelephonyManager reports ringing
 * or off-hook. Hang-up, destruction and a reported disconnect all store release_kbn and go to the
 * "hangup" flow.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ResultException;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.DialPadTouchListener;
import jp.ne.talsalin.phs.dialer.phone.InCallButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.phone.ViewBinder;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;

public class ActiveCallScreen extends CallScreenBase {

    /**
     * True while the dial pad overlay (dialPadView) is not pushed. toggleDialPad keeps it equal to
     * !hasFocus, so toggleDialPad(dialPadHidden) toggles the overlay.
     */
    boolean dialPadHidden = true;
    /**
     * 1 normally, 2 after onCallStateChanged reports ringing or off-hook; updateHoldState sets it
     * back to 1 on a resume made with callInfoState 2. The hold button passes it on as
     * callInfoState.
     */
    byte callState = 1;
    /**
     * Not inflated here: enter() takes it from the params under "profileVH".
     */
    ProfileViewHolder profileViews;
    InCallButtons actionPanel;
    /**
     * Built once in enter() and only pushed or popped afterwards; null before enter().
     */
    View dialPadView = null;

    /**
     * Found in the activity in enter(); its base is the moment of entry, and exit() stops it.
     */
    Chronometer callTimer = null;
    /**
     * Non-null only while a call-memo timeout is pending; stopMemo and exit set it back to null,
     * and MemoTimeoutRunnable acts only while it is non-null.
     */
    Timer memoTimer = null;

    /**
     * IDLE re-enables the hold button. RINGING and OFFHOOK force the call on hold with
     * callInfoState 2 and lock the hold button: an unheld call is held; a call held with callState
     * 1 is resumed and held again so the controller records state 2; a call already held with
     * callState 2 is left alone.
     */
    @Override
    public void onCallStateChanged(int state, String number) {
        AppLog.logDebugWithArgs("called.", state, number);
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
            AppLog.logDebug("The notice of 3G waitting was received during the telephone call. ");
            actionPanel.holdToggle
                        .setEnabled(true);
            break;
        case TelephonyManager.CALL_STATE_RINGING:
            AppLog.logDebug("The notice of 3G arrival was received during the telephone call. ");
            if (!CallController.getInstance().isOnHold()) {
                updateHoldState(true, dialPadHidden, (byte) 2);
            } else if (callState == 1) {
                // 呼復(保留解除)
                updateHoldState(false, dialPadHidden, (byte) 1);
                updateHoldState(true, dialPadHidden, (byte) 2);
            }

            // Set after either branch, so a second RINGING or OFFHOOK while held skips the resume
            // and re-hold.
            callState = 2;
            actionPanel.holdToggle.setEnabled(false);
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            AppLog.logDebug("The notice of 3G telephone call was received during the telephone call.");
            if (!CallController.getInstance().isOnHold()) {
                updateHoldState(true, dialPadHidden, (byte) 2);
            } else if (callState == 1) {
                // 呼復(保留解除)
                updateHoldState(false, dialPadHidden, (byte) 1);
                updateHoldState(true, dialPadHidden, (byte) 2);
            }

            callState = 2;
            actionPanel.holdToggle.setEnabled(false);
            break;
        }
    }

    /**
     * release_kbn is false here, while hangUp and onDestroy store true; the progress indicator is
     * forwarded as progInd.
     */
    @Override
    public void onDisconnect(short disconnectCause, boolean progressIndicator) {
        AppLog.logDebugWithArgs("called.", disconnectCause, progressIndicator);
        flowManager.getParams().put("release_kbn", false);
        flowManager.getParams().put("progInd", progressIndicator);
        goToFlow("hangup");
    }

    /**
     * Callers pass dialPadHidden as hasFocus, so hasFocus true means the dial pad overlay is
     * closed. With onHeld false and hasFocus false (resume while the pad is open) no widget
     * changes, but the hold state is still saved to CallController.
     */
    protected void updateHoldState(boolean onHeld, boolean hasFocus, byte callInfoState) {
        AppLog.logDebugWithArgs("called.", onHeld, hasFocus, callInfoState);
        if (onHeld && hasFocus) {
            // 保留入
            actionPanel.holdToggle
                        .setChecked(true);
            actionPanel.dialPbToggle
                        .setEnabled(false);
            actionPanel.speakerToggle
                        .setEnabled(false);
            actionPanel.muteToggle
                        .setEnabled(false);
            profileViews.dialSend
                         .setEnabled(false);
            setTitle(R.string.suspend_message);
        } else if (!onHeld && hasFocus) {
            // 通信中
            actionPanel.holdToggle
                        .setChecked(false);
            // The speaker toggle is re-synced from the actual audio state rather than kept from
            // before the hold.
            if (PhoneCallHelper.isSpeakerOn(getActivity())) {
                actionPanel.speakerToggle.setChecked(true);
            } else {
                actionPanel.speakerToggle.setChecked(false);
            }
            actionPanel.speakerToggle
                        .setEnabled(true);
            actionPanel.muteToggle
                        .setEnabled(true);
            actionPanel.dialPbToggle
                        .setEnabled(true);

            // プロファイルボタンのenabled制御
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            // 発信時のみ、プロファイル送出可能ならプロファイルボタンを押下可能にする
            if (Intent.ACTION_CALL.equals(action)
                && (CallController.getInstance().getCurrentSession().size() != 0)) {
                profileViews.dialSend
                             .setEnabled(true);
            }
            setTitle(R.string.conference_message);

            // Only a resume from a hold made by onCallStateChanged (2) returns callState to 1; a
            // resume with 1 leaves it unchanged.
            if (callInfoState == 2) {
                callState = 1;
            }
        } else if (onHeld && !hasFocus) {
            actionPanel.holdToggle
                        .setChecked(true);
            actionPanel.dialPbToggle
                        .setEnabled(false);
            actionPanel.speakerToggle
                        .setEnabled(false);
            actionPanel.muteToggle
                        .setEnabled(false);
            profileViews.dialSend
                         .setEnabled(false);
            setTitle(R.string.suspend_message);

            // Holding while the dial pad overlay is open closes it. dialPadHidden becomes true
            // again.
            actionPanel.dialPbToggle
                        .setChecked(false);
            getFlowManager().popView(dialPadView);
            dialPadHidden = !hasFocus;
        }

        // 保留状態の保存
        CallController.getInstance().setCallHold(onHeld, callInfoState);
    }

    /**
     * POWER hangs up only when the setting allows it; otherwise the method returns false so the
     * key is passed on. BACK is always consumed: it closes an open dial pad and otherwise does
     * nothing, so it never leaves the call screen.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        boolean consumed = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_POWER:
            if (DialerSettings.getInstance().isPowerKeyHangupEnabled()) {
                hangUp();
            } else {
                consumed = false;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            if (!dialPadHidden) {
                toggleDialPad(dialPadHidden);
            }
            break;
        default:
            consumed = super.onKey(keyCode, event);
        }
        return consumed;
    }

    /**
     * setMenuVisibility hides history and contacts, and both are shown again here, so all three
     * items are visible during a connected call; returning true lets the menu appear.
     */
    @Override
    public boolean prepareMenu(Menu menu) {
        AppLog.logDebugWithArgs("called.", menu);
        setMenuVisibility(menu);
        {
            MenuItem item;
            item = menu.findItem(R.id.menu_history_reference);
            item.setVisible(true);
            item = menu.findItem(R.id.menu_telephone_reference);
            item.setVisible(true);
        }
        return true; // 表示させる
    }

    /**
     * hasFocus true pushes the overlay and checks the dial-pad toggle; false pops and unchecks it.
     * Callers pass dialPadHidden, e.g. true while closed, so each call flips the overlay and
     * dialPadHidden with it.
     */
    protected void toggleDialPad(boolean hasFocus) {
        AppLog.logDebugWithArgs("called.", hasFocus);
        if (hasFocus) {
            getFlowManager().pushView(dialPadView);
        } else {
            getFlowManager().popView(dialPadView);
        }
        actionPanel.dialPbToggle
                    .setChecked(hasFocus);
        dialPadHidden = !hasFocus;
    }

    /**
     * Destruction counts as a hangup from this screen: release_kbn true, as in hangUp.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(getClass().getSimpleName() + ":called.");
        flowManager.getParams().put("release_kbn", true);
        goToFlow("hangup");
    }

    /**
     * Both audio callbacks re-apply the speaker toggle's routing, and only when
     * PhoneCallHelper.isInCall reports false.
     */
    @Override
    public void onScoAudioChanged() {
        if (!PhoneCallHelper.isInCall(getActivity())) {
            toggleSpeaker();
        }
    }

    @Override
    public void onConnectionChanged() {
        if (!PhoneCallHelper.isInCall(getActivity())) {
            toggleSpeaker();
        }
    }

    /**
     * The params must already hold a ProfileViewHolder under "profileVH", as CallingScreen.enter
     * stores; without it the first profileViews access throws. The panel is bound before
     * restoreCallButtons and the listeners, which both write to its buttons.
     */
    @Override
    public void enter() {
        AppLog.logDebug("called.");

        profileViews = (ProfileViewHolder) getParams().get("profileVH");

        View actionView =
            getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.c_action_panel,
                                              null);
        getFlowManager().showBottomView(actionView);
        actionPanel = ViewBinder.bindInCallButtons(actionView);
        // Replaces the panel that CallingScreen stored under the same key.
        getParams().put("actionVM", actionPanel);

        dialPadView = DialPadTouchListener.getInstance().createView(getActivity());
        profileViews.time
                      .setVisibility(View.VISIBLE);
        setTitle(R.string.conference_message);

        callTimer = (Chronometer) getActivity().findViewById(R.id.tvTime);
        // Base set to now, so the display counts from zero at entry.
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
        CallTimer.getInstance().startMemoTimer();

        restoreCallButtons();

        // リスナの登録
        actionPanel.dialPbToggle.setOnClickListener(flowManager);
        actionPanel.hangupButton.setOnClickListener(flowManager);
        actionPanel.memoToggle.setOnClickListener(flowManager);
        actionPanel.speakerToggle.setOnClickListener(flowManager);
        actionPanel.muteToggle.setOnClickListener(flowManager);
        actionPanel.holdToggle.setOnClickListener(flowManager);
        profileViews.dialSend.setOnClickListener(flowManager);

        String displayedNumber = ViewBinder.getDisplayedNumber(profileViews);
        // The notification is given the running chronometer itself, not a fixed time.
        StatusBarNotifier.getInstance().showInCallNotification(
            displayedNumber, callTimer);
    }

    /**
     * Nulling memoTimer first makes an already queued MemoTimeoutRunnable do nothing. The pad is
     * closed, recording is stopped only if the memo toggle is still checked, and the hold flag is
     * cleared before both timers stop.
     */
    @Override
    public void exit() {
        AppLog.logDebug("called.");
        if (memoTimer != null) {
            memoTimer.cancel();
            memoTimer = null;
        }

        if (!dialPadHidden) {
            toggleDialPad(dialPadHidden);
        }

        // CallControllerの録音停止処理につなげる
        if (actionPanel.memoToggle.isChecked()) {
            CallController.getInstance().stopRecording(false);
        }

        CallController.getInstance().setHoldState(false);

        CallTimer.getInstance().stopMemoTimer();

        callTimer.stop();
    }

    /**
     * Sends the stored digits only when they are non-null and non-empty. A send failure is only
     * logged, and the digits are displayed only once sent. The profile button is disabled once no
     * profiles remain.
     */
    void sendStoredNumber() {
        // poll removes the head entry, so each press sends the next one. Example: two entries; the
        // first press sends one and leaves size 1, so the button stays enabled; the second sends
        // the other, size becomes 0 and the button is disabled.
        String digits = CallController.getInstance().getCurrentSession().poll();
        if (!"".equals(digits) && digits != null) {
            try {
                CallController.getInstance().pushButton(digits);
                DialPadTouchListener.getInstance().showDigits(digits);
            } catch (ResultException ex) {
                AppLog.logException("The error occurred in PB sending out.", ex);
            }
        }
        if (CallController.getInstance().getCurrentSession().size() == 0) {
            profileViews.dialSend
                         .setEnabled(false);
        }
    }

    /**
     * Queues the call log's phone number and privacy, then schedules the memo timeout. The delay
     * resource is in seconds, e.g. "30" gives 30000 ms. A non-numeric value throws
     * NumberFormatException.
     */
    void startMemoTimer() {
        // callLogの取得
        CallLogEntry cl = CallController.getInstance().getCallLog();
        String phoneNo = cl.getCgNumber(); // 通話メモに登録する電話番号をセットする
        int privacy = cl.getUnNotifyReason(); // 非通知理由の設定
        CallController.getInstance().startCallMemo(phoneNo, privacy);

        // The task keeps this screen; on expiry it posts MemoTimeoutRunnable to the UI thread.
        MemoTimerTask mt = new MemoTimerTask(this);
        memoTimer = new Timer();
        int delay = Integer.parseInt(getActivity().getString(R.string.callmemo_record_remit));
        memoTimer.schedule(mt,
            TimeUnit.SECONDS.toMillis(delay));
    }

    @Override
    public void onClick(View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
        case R.id.bDialPB:
            toggleDialPad(dialPadHidden);
            break;
        case R.id.bHangup:
            hangUp();
            break;
        case R.id.bMemo:
            if (actionPanel.memoToggle.isChecked()) {
                startMemoTimer();
            } else {
                stopMemo();
            }
            break;
        case R.id.bSpeaker:
            AppLog.logDebug("bSpeaker");
            toggleSpeaker();
            break;
        case R.id.bMute: {
            boolean setMute = actionPanel.muteToggle.isChecked();
            PhoneCallHelper
                .setMicMute(getActivity(), setMute);
            break;
        }
        case R.id.bHold: {
            AppLog.logDebug("bHold");
            // Toggles hold against the controller's state, passing dialPadHidden as hasFocus.
            // Resuming also calls toggleSpeaker.
            boolean onHold = CallController.getInstance().isOnHold();
            boolean holdStatus = !onHold;
            updateHoldState(holdStatus, dialPadHidden, callState);

            // onHold is the state before the click, so true here means a resume, after which the
            // speaker routing is re-applied.
            if (onHold) {
                toggleSpeaker();
            }
            break;
        }
        case R.id.bDialSend:
            sendStoredNumber();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * Cancels the pending timeout and stops recording with true. Example: with a maximum of 10 and
     * 10 stored memos the memo toggle is disabled so no new recording can start; below the maximum
     * it is left as it was, not re-enabled.
     */
    void stopMemo() {
        if (memoTimer != null) {
            memoTimer.cancel();
            memoTimer = null;
        }
        CallController.getInstance().stopRecording(true);
        // 録音件数が最大件数以上なら無効
        int memoCount = MemoDao.getInstance().getAll().size();
        int maxCallmemo = DialerSettings.getInstance()
                                          .getMaxCallmemoListSize();
        if (memoCount >= maxCallmemo) {
            actionPanel.memoToggle.setEnabled(false);
        }
    }

    /**
     * release_kbn TRUE marks a hangup started from this screen, by the hang-up button or the power
     * key.
     */
    void hangUp() {
        flowManager.getParams().put("release_kbn", Boolean.TRUE);
        goToFlow("hangup");
    }

    /**
     * Routes audio by the speaker toggle's checked state. Checked: Bluetooth SCO is switched off
     * first when a headset is connected and SCO is on, then the speakerphone is turned on.
     * Unchecked: the speakerphone is turned off, startBluetoothSco runs, and SCO is forced on if a
     * headset is connected but SCO is still off.
     */
    void toggleSpeaker() {
        boolean chkSpeaker = actionPanel.speakerToggle.isChecked();
        if (chkSpeaker) {
            // chkSpeakerがtrue
            AppLog.logDebug("chkSpeaker: true");
            if (BluetoothStateManager.getInstance().isHeadsetConnected()) {

                AppLog.logDebug("connectedBluetoothHeadset");
                if (PhoneCallHelper.isBluetoothScoOn(
                    getActivity())) {
                    AppLog.logDebug("isBtHeadsetOn");
                    PhoneCallHelper
                        .setBluetoothSco(getActivity(), false);
                }
            }
            PhoneCallHelper.setSpeakerphone(getActivity(),
                chkSpeaker);
        } else {
            AppLog.logDebug("chkSpeaker: false");
            PhoneCallHelper.setSpeakerphone(getActivity(),
                chkSpeaker);
            PhoneCallHelper
                .startBluetoothSco(getActivity());
            if (BluetoothStateManager.getInstance().isHeadsetConnected()) {
                AppLog.logDebug("connectedBluetoothHeadset");
                if (!PhoneCallHelper
                    .isBluetoothScoOn(getActivity())) {
                    AppLog.logDebug("!isBtHeadsetOn");
                    PhoneCallHelper.setBluetoothSco(
                        getActivity(), true);
                }
            }
        }
    }

    /**
     * ボタンの有効無効の設定<br>
     * <ul>
     * <li>終話ボタン：有効</li>
     * <li>スピーカボタン：有効</li>
     * <li>ダイヤルパッドボタン：有効</li>
     * <li>消音ボタン：有効</li>
     * <li>保留ボタン：有効</li>
     * <li>録音ボタン：録音件数が最大件数未満の場合のみ有効</li>
     * </ul>
     *
     */
    protected void restoreCallButtons() {
        // ボタンの有効無効を設定する
        actionPanel.hangupButton
                    .setEnabled(true);
        actionPanel.speakerToggle
                    .setEnabled(true);
        actionPanel.dialPbToggle
                    .setEnabled(true);
        actionPanel.muteToggle
                    .setEnabled(true);
        actionPanel.holdToggle
                    .setEnabled(true);
        // 録音件数が最大件数以上なら無効
        int memoCount = MemoDao.getInstance().getAll().size();
        int maxCallmemo = DialerSettings.getInstance()
                                           .getMaxCallmemoListSize();
        // Example: a maximum of 10 with 9 stored memos keeps recording enabled; 10 or more
        // disables it.
        boolean chkMax = false;
        if (memoCount >= maxCallmemo) {
            chkMax = true;
        }
        actionPanel.memoToggle
                    .setEnabled(!chkMax);
        // The speaker toggle follows the real audio state, while mute is always reset: the
        // microphone is unmuted and the toggle unchecked, so both agree on entry.
        boolean chkSpeaker = PhoneCallHelper.isSpeakerOn(getActivity());
        actionPanel.speakerToggle.setChecked(chkSpeaker);
        PhoneCallHelper.setMicMute(getActivity(), false);
        actionPanel.muteToggle.setChecked(false);
        // プロファイル送出可能ならプロファイルボタンを表示する
        if (CallController.getInstance().getCurrentSession() != null) {
            if (CallController.getInstance().getCurrentSession().size() != 0) {
                profileViews.dialSend
                             .setVisibility(View.VISIBLE);
            }
        }
    }
}
