package jp.ne.talsalin.phs.dialer.phone;

import android.widget.Button;
import android.widget.ToggleButton;

/**
 * The container for the buttons of an incoming call.
 */
public class IncomingButtons {
    /** The reference to the accept button. */
    public Button acceptButton;
    /** The reference to the stop ringtone button. */
    public ToggleButton stopRingtoneToggle;
    /** The reference to the voice mail button. */
    public Button voiceMailButton;
    /** The reference to the reject button. */
    public Button rejectButton;
}
