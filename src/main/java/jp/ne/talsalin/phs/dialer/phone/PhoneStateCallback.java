package jp.ne.talsalin.phs.dialer.phone;

import android.telephony.PhoneStateListener;

/**
 * The callback receiver of telephony event.
 */
class PhoneStateCallback extends PhoneStateListener {
    /**
     * The activity.
     */
    final PhoneActivity activity;

    /**
     * Constructor
     * @param activity PhoneActivity
     */
    PhoneStateCallback(PhoneActivity activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // The manager is read on every callback, so each event goes to whichever call state is
        // current at that moment.
        activity.callStateManager.onCallStateChanged(state, incomingNumber);
    }
}
