/*
 * Drives the ringing phase of an incoming call. enter() fills the caller profile and the accept,
 * reject, stop-ringtone and voicemail buttons, and starts the ringtone, vibration and LED. It also
 * arms optional auto-voicemail and auto-answer tasks on one Timer. Clicks, keys and call events
 * then either leave through goToFlow (accept, voicemail or hangup) or log the call via finishCall.
 * The profile and button holders and the contact go into the shared params map for later states.
 * exit() stops the alerts, disables the four buttons and cancels the timer, and the hold timer
 * started in enter() decides one-ring versus absence in finishCall.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.prilevio.btrouter.CommonDefine;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallTimer;
import jp.ne.talsalin.phs.dialer.phone.IncomingButtons;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.ProfileViewHolder;
import jp.ne.talsalin.phs.dialer.phone.ViewBinder;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * INCOMMING CALL STATE CONTROLLER.
 */
public class IncomingCallController extends CallScreenBase {

    // uivm
    /**
     * Profile ViewModel.
     */
    ProfileViewHolder      profile;
    /**
     * Button ViewModel.
     */
    IncomingButtons  actions;

    // thread
    /**
     * Timer for auto answer and auto voicemail.
     */
    Timer            timer   = null;

    // manager
    /**
     * Sound and vibration manager.
     */
    AlertManager     alert;

    // data
    /**
     * Contact information data.
     */
    ContactInfo      contact = null;

    /**
     * Both layouts are inflated and handed to the flow manager before their views are bound. The
     * bound holders are stored in params as profileVH and actionVM, and the voicemail states read
     * them back instead of binding views again.
     */
    @Override
    public void enter() {
        AppLog.logDebug("called.");

        // get params.,
        String cgNumber = (String) getParams().get("cgNumber");
        String cgSubAddress = (String) getParams().get("cgSubAddress");
        String ctNumber = (String) getParams().get("ctNumber");
        // pi feeds both getUnnotifyReason and isPrivateIdentity below. Any of the string params
        // may be missing; the null-or-empty checks further down then leave the matching view
        // hidden.
        Byte pi = (Byte) getParams().get("pi");

        // inflate and init profile layout
        View profileView = getActivity().getLayoutInflater().inflate(R.layout.c_profile, null);

        // apply typeface
        DialogUtil.applyTypeface(profileView);

        // inflate and init buttons layout
        View incomingView = getActivity().getLayoutInflater().inflate(R.layout.c_incoming, null);

        // set views to flow manager
        getFlowManager().showView(profileView);
        getFlowManager().showBottomView(incomingView);

        // bind views and set default status
        profile = ViewBinder.bindCallViews(profileView);
        // hideCallViews runs before any view is filled, so the branches below only switch views on
        // and never hide one.
        ViewBinder.hideCallViews(profile);

        // share view holder with later states
        getParams().put("profileVH", profile);

        // privacy decision
        String notifyMsg = PhoneCallHelper.getUnnotifyReason(getActivity().getApplicationContext(), pi);

        // Private identity path: only the unnotify reason and, if present, the ct number are
        // shown. The calling number and sub address are ignored and no contact lookup is done, so
        // contact is not assigned on this path.
        if (PhoneCallHelper.isPrivateIdentity(pi)) {
            // case: hidden

            profile.nonNotify.setText(notifyMsg);
            profile.nonNotify.setVisibility(View.VISIBLE);

            if (ctNumber != null && !"".equals(ctNumber)) {
                profile.ctNumber.setText(getActivity().getString(R.string.incomming_ctnumber_mark) + PhoneCallHelper.formatNumberForDisplay(ctNumber));
                profile.ctNumber.setVisibility(View.VISIBLE);
            }
        } else {
            // case: unhidden

            // sub address
            int lineCount = 0;
            if (cgSubAddress != null && !"".equals(cgSubAddress)) {
                profile.subAddress.setText(cgSubAddress);
                profile.subAddress.setVisibility(View.VISIBLE);
                // lineCount is only a flag: a shown sub address or ct number sets it to 1.
                lineCount = 1;
            }

            // number
            if (cgNumber != null && !"".equals(cgNumber)) {
                profile.phoneNumber.setText(PhoneCallHelper.formatNumberForDisplay(cgNumber));
                profile.phoneNumber.setVisibility(View.VISIBLE);
            }

            // ct number
            if (ctNumber != null && !"".equals(ctNumber)) {
                profile.ctNumber.setText(getActivity().getString(R.string.incomming_ctnumber_mark) + PhoneCallHelper.formatNumberForDisplay(ctNumber));
                profile.ctNumber.setVisibility(View.VISIBLE);
                lineCount = 1;
            }
            // align number size when an extra line is shown
            if (lineCount != 0) {
                // Example: with a sub address or ct number shown, the main number takes the
                // subAddress view's pixel text size, even when only the ct number line is visible.
                // With neither shown, it keeps its layout size.
                profile.phoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, profile.subAddress.getTextSize());
            }

            // lookup contacts and set view
            contact = ContactManager.getInstance().findContactByAnyFormat(cgNumber);
            // contactData is stored even when the lookup finds no match and returns null; a null
            // contact is what lets finishCall log a one-ring call.
            getParams().put("contactData", contact);

            // photo
            if (contact != null && !"".equals(contact.getPhotoUri()) && contact.getPhotoUri() != null) {
                // The photo is fetched by contact id only when the photo uri is non-empty; if the
                // fetch returns null the default image stays.
                Bitmap contactPhoto = ContactManager.getInstance().getContactPhoto(contact.getContactId());
                if (contactPhoto != null) {
                    profile.image.setImageBitmap(contactPhoto);
                }
            }
            // name
            if (contact != null && !"".equals(contact.getDisplayName()) && contact.getDisplayName() != null) {
                profile.callName.setText(contact.getDisplayName());
                profile.callName.setVisibility(View.VISIBLE);
            }
            // phone type label
            if (contact != null) {
                // Shown whenever a contact matched, wrapped in parentheses; for example a label
                // Mobile is displayed as (Mobile).
                String phoneTypeLabel = contact.getPhoneTypeLabel(contact.getPhoneType(), getActivity());
                profile.phoneType.setText("(" + phoneTypeLabel + ")");
                profile.phoneType.setVisibility(View.VISIBLE);
            }
        }
        // set incoming title
        setTitle(R.string.incoming_message);

        // bind buttons
        actions = ViewBinder.bindIncomingButtons(incomingView);

        // share view holder with later states
        getParams().put("actionVM", actions);

        // setup listeners
        actions.acceptButton.setOnClickListener(flowManager);
        actions.rejectButton.setOnClickListener(flowManager);
        actions.stopRingtoneToggle.setOnClickListener(flowManager);
        actions.voiceMailButton.setOnClickListener(flowManager);

        // start ringtone and vibration
        alert = AlertManager.getInstance();
        // The ringtone uri is chosen from the contact, which may be null here.
        String ringtoneUri = alert.getRingtoneUri(contact);
        alert.playRingtone(ringtoneUri);
        alert.vibrate(getActivity().getApplicationContext().getString(R.string.vibration_pattern_incomming), true);
        alert.startLed();

        // set timer task
        timer = new Timer();

        // Auto voicemail is armed only while stored recordings are below the configured maximum;
        // otherwise the voicemail button is disabled and nothing is scheduled. Example: with a
        // maximum of 20, having 19 recordings with auto voicemail on schedules the task, while
        // having 20 disables the button.
        if (RecordingDao.getInstance().getAll().size() < DialerSettings.getInstance().getMaxVoicemailListSize()) {
            if (DialerSettings.getInstance().isAutoVoicemailEnabled()) {
                VoicemailTimeoutTask task = new VoicemailTimeoutTask(this);
                // The response time is in seconds, so a setting of 15 becomes a 15000 ms delay.
                long delay = TimeUnit.SECONDS.toMillis(DialerSettings.getInstance().getResponseTime());
                timer.schedule(task, delay);
            }
        } else {
            actions.voiceMailButton.setEnabled(false);
        }

        // Auto answer is checked separately, so it can be armed even when the voicemail list is
        // full.
        if (DialerSettings.getInstance().isAutoResponseEnabled()) {
            // Auto answer is armed only while a Bluetooth headset is connected or a wired headset
            // is plugged in.
            if (BluetoothStateManager.getInstance().isHeadsetConnected() || BluetoothStateManager.getInstance().isHeadsetPlugged()) {
                AnswerTimeoutTask task = new AnswerTimeoutTask(this);
                long delay = TimeUnit.SECONDS.toMillis(DialerSettings.getInstance().getAutoResponseTime());
                // Both tasks share one Timer, so cancelling it in exit() drops whichever has not
                // run yet.
                timer.schedule(task, delay);
            }
        }

        // send event
        CallController.getInstance().indicateAlerting();

        // start hold timer
        CallTimer.getInstance().startHoldTimer();

    }

    /**
     * Reacts to the platform phone's call state. IDLE is only logged. RINGING and OFFHOOK log this
     * call through finishCall(false), so it is recorded as absence, and the state itself is not
     * left here.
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
                finishCall(false);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                AppLog.logDebug("The notice of 3G telephone call was received during the telephone call.");
                finishCall(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
            // Silences the alerts and disables the toggle, so it can be used only once during
            // ringing.
            case R.id.bStopRingtone:
                // alert
                alert.stopAll();
                // enabled
                actions.stopRingtoneToggle.setEnabled(false);
                break;

            // Accept and voicemail both mute the mic and stop the alerts before leaving, the same
            // steps VoicemailTimeoutRunnable takes for automatic voicemail.
            case R.id.bAccept:
                // set mic mute
                PhoneCallHelper.setMicMute(getActivity(), true);
                // alert
                alert.stopAll();

                goToFlow("accept");
                break;

            case R.id.bVoiceMail:
                // set mic mute
                PhoneCallHelper.setMicMute(getActivity(), true);
                // alert
                alert.stopAll();

                goToFlow("voicemail");
                break;

            case R.id.bReject:

                // release_kbn true, together with the normal release reason, tells the following
                // state that this side ends the call.
                getParams().put("release_kbn", true);
                getParams().put("reason", CommonDefine.REL_SMARTPHONE_NORMAL);
                goToFlow("hangup");
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Destroying the screen while ringing logs the call, with one-ring allowed.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug("called.");

        // save call log
        finishCall(true);

        super.onDestroy();
    }

    /**
     * The button holder is shared through actionVM, so later states start with these buttons
     * disabled and must enable the ones they use, as the voicemail states do.
     */
    @Override
    public void exit() {
        AppLog.logDebug("called.");

        // cancel
        CallTimer.getInstance().stopHoldTimer();
        alert.stopAll();

        // disable buttons
        actions.acceptButton.setEnabled(false);
        actions.rejectButton.setEnabled(false);
        actions.stopRingtoneToggle.setEnabled(false);
        actions.voiceMailButton.setEnabled(false);

        // release timer
        if (timer != null) {
            // Cancelling discards any auto-answer or auto-voicemail task still pending; nulling
            // the field makes a repeated exit skip this block.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Finish current call.
     * 
     * @param allowOneRing allow logging as a one-ring call
     */
    public void finishCall(final boolean allowOneRing) {
        // update and show call log
        CallTimer.getInstance().stopHoldTimer();
        alert.stopAll();

        // One-ring needs allowOneRing, no contact and a hold of 3 s or less. Example: no contact with 2
        // s gives one-ring; a known contact with 2 s gives absence.
        if (allowOneRing && isUnknownCaller(CallTimer.getInstance().getHoldSeconds(), contact)) {
            // Both branches log the same hold seconds and differ only in the history
            // classification code; the widget refresh that follows picks up the new entry.
            PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ONECALL.getCode());
        } else {
            PhoneCallHelper.updateCallLog(CallTimer.getInstance().getHoldSeconds(), HistoryClassification.PHS_INCOMMING_ABSENCE.getCode());
        }

        // update call log widget
        WidgetController.getInstance().refreshCallLog();
    }

    /**
     * BACK returns true without doing anything, so this handler does not let it leave the ringing
     * screen. For VOLUME_DOWN, the returned value is whatever super.onKey gives after the toggle
     * is set checked and disabled.
     */
    @Override
    public boolean onKey(final int keyCode, final KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        boolean eventConsumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // stop ringtone, then fall through to default handling
                actions.stopRingtoneToggle.setChecked(true);
                actions.stopRingtoneToggle.setEnabled(false);
                alert.stopAll();

            default:
                eventConsumed = super.onKey(keyCode, event);
                break;
        }
        return eventConsumed;
    }

    /**
     * A toast is shown, then the call leaves through hangup with the same params the reject button
     * sets.
     */
    @Override
    public void onFinishRequest() {
        AppLog.logDebug("called.");

        // show toast
        DialogUtil.showToast(getActivity().getApplicationContext(), getActivity().getString(R.string.competition_incomming_messag));

        getParams().put("release_kbn", true);
        getParams().put("reason", CommonDefine.REL_SMARTPHONE_NORMAL);
        goToFlow("hangup");
    }

    @Override
    public boolean prepareMenu(final Menu menu) {
        AppLog.logDebugWithArgs("called.", menu);
        setMenuVisibility(menu);
        return true;
    }

    /**
     * condition of no contact found and a hold time of at most three.
     * 
     */
    boolean isUnknownCaller(final int holdSeconds, final ContactInfo info) {
        // Example: no contact with 3 s returns true; no contact with 4 s returns false; any
        // matched contact returns false regardless of time.
        if (info == null && holdSeconds <= 3) {
            return true;
        }
        return false;
    }

    @Override
    public void onDisconnect(final short cause, final boolean progInd) {
        AppLog.logDebugWithArgs("called.", cause, progInd);
        // Cause 107 leaves this state active; every other cause logs the call, answers the
        // release request and ends the flow.
        if (cause != CommonDefine.REL_REJECT_ORIG_CALL) {
            // finishCall runs first, so the call is logged before the release is answered. This
            // path ends the flow directly rather than moving to another state.
            finishCall(true);
            CallController.getInstance().responseRelease();
            finishFlow();
        }
    }

}
