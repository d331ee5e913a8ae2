/*
 * Shows an outgoing call from dialing until it alerts, progresses, connects or ends. enter() reads
 * the number and bunkei_type from the params, fills the profile views from a contact lookup, shows
 * the action panel with only hang-up enabled, stores both view holders for later flows and then
 * calls originateCall. Call callbacks move to the "alerting", "connected" or "hangup" flow. A
 * ringing or off-hook report from TelephonyManager, or a finish request, shows the
 * competition_calling_messag toast and hangs up.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.InCallButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.phone.ViewBinder;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class CallingScreen extends CallScreenBase {

    /**
     * Created in enter() and stored under "profileVH", where ActiveCallScreen reads it.
     */
    ProfileViewHolder profileViews;
    InCallButtons actionPanel;

    public void onPrepare() {
        AppLog.logDebug(":called.");
    }

    /**
     * IDLE only logs; RINGING and OFFHOOK give up this call with a toast and hangUp.
     */
    @Override
    public void onCallStateChanged(int state, String number) {
        AppLog.logDebugWithArgs("called.", state, number);
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
            AppLog.logDebug("The notice of 3G waitting was received during the telephone call. ");
            break;
        case TelephonyManager.CALL_STATE_RINGING:
            AppLog.logDebug("The notice of 3G arrival was received during the telephone call. ");
            DialogUtil.showToast(getActivity().getApplicationContext(),
                getActivity().getString(R.string.competition_calling_messag));
            // 切断する
            hangUp();
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            AppLog.logDebug("The notice of 3G telephone call was received during the telephone call.");
            // 切断する
            DialogUtil.showToast(getActivity().getApplicationContext(),
                getActivity().getString(R.string.competition_calling_messag));
            hangUp();
            break;
        }
    }

    /**
     * Unlike ActiveCallScreen, the disconnect cause is also stored, under "reason"; release_kbn
     * false separates this path from hangUp.
     */
    @Override
    public void onDisconnect(short disconnectCause, boolean progressIndicator) {
        AppLog.logDebug("called.");
        flowManager.getParams().put("release_kbn", false);
        flowManager.getParams().put("reason", disconnectCause);
        flowManager.getParams().put("progInd", progressIndicator);
        goToFlow("hangup");
    }

    /**
     * POWER hangs up when the setting allows and is otherwise passed on; BACK is consumed with no
     * effect, so it cannot leave the screen while dialing.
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
            break;
        default:
            consumed = super.onKey(keyCode, event);
        }
        return consumed;
    }

    /**
     * Keeps the base visibility, so only the own-profile item shows.
     */
    @Override
    public boolean prepareMenu(Menu menu) {
        AppLog.logDebugWithArgs("called.", menu);
        setMenuVisibility(menu);
        return true; // 表示させる
    }

    /**
     * onAlerting and onProgress both start the talk timer and go to "alerting". They differ only in
     * progressInd: FALSE here, TRUE in onProgress.
     */
    @Override
    public void onAlerting() {
        AppLog.logDebug("called.");
        // 通話中タイマーの開始
        CallTimer.getInstance().startTalkTimer();

        flowManager.getParams().put("progressInd", Boolean.FALSE);
        goToFlow("alerting");
    }

    /**
     * Starts no timer; startTalkTimer runs only in onAlerting and onProgress.
     */
    @Override
    public void onConnected() {
        AppLog.logDebug("called.");
        goToFlow("connected");
    }

    @Override
    public void onProgress() {
        AppLog.logDebug("called.");
        // 通話中タイマーの開始
        CallTimer.getInstance().startTalkTimer();

        flowManager.getParams().put("progressInd", Boolean.TRUE);
        goToFlow("alerting");
    }

    /**
     * Destruction while dialing hangs up with release_kbn true.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(getClass().getSimpleName() + ":called.");
        hangUp();
    }

    /**
     * Requires "phone_no" and "bunkei_type" in the params; a null bunkei_type makes
     * isBunkei.booleanValue() throw at the very end, after the views are already shown.
     */
    @Override
    public void enter() {
        AppLog.logDebug("called.");

        ContactInfo contactInfo;
        String phoneNo = (String) getParams().get("phone_no");
        Boolean isBunkei = (Boolean) getParams().get("bunkei_type");

        View callView =
            getActivity()
                .getLayoutInflater()
                .inflate(R.layout.c_profile,
                    null);
        // Typefaceを設定する
        DialogUtil.applyTypeface(callView);
        getFlowManager().showView(callView);
        profileViews = ViewBinder.bindCallViews(callView);
        // Starts with the call views hidden; below, only parts that have data are made visible.
        ViewBinder.hideCallViews(profileViews);
        getParams().put("profileVH", profileViews);

        // May return null; each use below checks for that.
        contactInfo = ContactManager.getInstance().findContactByAnyFormat(phoneNo);
        getParams().put("contactData", contactInfo);
        // call screen
        setTitle(R.string.calling_message);

        // The name is shown only for a found contact whose display name is non-null and non-empty;
        // otherwise it stays hidden.
        if (contactInfo == null || "".equals(contactInfo.getDisplayName())
            || contactInfo.getDisplayName() == null) {
        } else {
            profileViews.callName.setText(contactInfo.getDisplayName());
            profileViews.callName.setVisibility(View.VISIBLE);
        }
        // The type label, shown in parentheses, needs only a found contact.
        if (contactInfo != null) {
            String phoneNoLabel =
                contactInfo.getPhoneTypeLabel(contactInfo.getPhoneType(),
                                               getActivity());
            profileViews.phoneType.setText("("
                + phoneNoLabel + ")");
            profileViews.phoneType
                        .setVisibility(View.VISIBLE);
        }
        // The number is shown in every case, formatted for display.
        profileViews.phoneNumber
                    .setText(PhoneCallHelper.formatNumberForDisplay(phoneNo));
        profileViews.phoneNumber
                    .setVisibility(View.VISIBLE);
        // A photo is fetched only when the contact has a non-empty photo URI and set only if the
        // bitmap is non-null; otherwise the image view is left unchanged.
        if (contactInfo == null || "".equals(contactInfo.getPhotoUri())
            || contactInfo.getPhotoUri() == null) {
        } else {
            Bitmap icon =
                ContactManager.getInstance().getContactPhoto(contactInfo.getContactId());
            if (icon != null) {
                profileViews.image
                            .setImageBitmap(icon);
            }
        }

        View actionView =
            getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.c_action_panel,
                                              null);
        getFlowManager().showBottomView(actionView);
        actionPanel = ViewBinder.bindInCallButtons(actionView);
        // ActiveCallScreen later overwrites this entry with its own panel.
        getParams().put("actionVM", actionPanel);

        // ボタンの有効無効の設定
        setButtonsForCall();

        // リスナの登録
        actionPanel.dialPbToggle.setOnClickListener(flowManager);
        // The memo, speaker, mute and hold buttons also get listeners, though setButtonsForCall
        // left them disabled.
        actionPanel.hangupButton.setOnClickListener(flowManager);
        actionPanel.memoToggle.setOnClickListener(flowManager);
        actionPanel.speakerToggle.setOnClickListener(flowManager);
        actionPanel.muteToggle.setOnClickListener(flowManager);
        actionPanel.holdToggle.setOnClickListener(flowManager);

        // 通信中画面の表示をオンに
        getFlowManager()
                       .getObserver().update(null, "modeInCall");

        // Dialing starts only after the views, listeners and the modeInCall notice are in place.
        CallController.getInstance().originateCall(phoneNo, isBunkei.booleanValue());
    }

    /**
     * release_kbn TRUE marks a hangup started from this screen.
     */
    void hangUp() {
        flowManager.getParams().put("release_kbn", Boolean.TRUE);
        goToFlow("hangup");
    }

    /**
     * ボタンの有効無効の設定<br>
     * <ul>
     * <li>終話ボタン：有効</li>
     * <li>スピーカボタン：無効</li>
     * <li>録音ボタン：無効</li>
     * <li>ダイヤルパッドボタン：無効</li>
     * <li>消音ボタン：無効</li>
     * <li>保留ボタン：無効</li>
     * </ul>
     *
     */
    protected void setButtonsForCall() {
        actionPanel.hangupButton
                    .setEnabled(true);
        actionPanel.speakerToggle
                    .setEnabled(false);
        actionPanel.memoToggle
                    .setEnabled(false);
        actionPanel.dialPbToggle
                    .setEnabled(false);
        actionPanel.muteToggle
                    .setEnabled(false);
        actionPanel.holdToggle
                    .setEnabled(false);
    }

    /**
     * A finish request while dialing ends the call with the same toast as a ringing or off-hook
     * report.
     */
    @Override
    public void onFinishRequest() {
        AppLog.logDebug("called.");
        DialogUtil.showToast(getActivity().getApplicationContext(),
                getActivity().getString(R.string.competition_calling_messag));
        hangUp();
    }

    /**
     * Only the hang-up button is handled here; other ids go to the inherited onClick.
     */
    @Override
    public void onClick(View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
        case R.id.bHangup:
            hangUp();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

}
