package jp.ne.talsalin.phs.dialer.phone;

import android.widget.Button;
import android.widget.ToggleButton;

/**
 * The container for the buttons used during a call.
 */
public class InCallButtons {
    /** The reference to show the small number pad. */
    public ToggleButton dialPbToggle;
    /** The reference to hangup. */
    public Button hangupButton;
    /** The reference to make a memo. */
    public ToggleButton memoToggle;
    /** The reference to enable/disable speaker. */
    public ToggleButton speakerToggle;
    /** The reference to enable/disable microphone. */
    public ToggleButton muteToggle;
    /** The reference to hold the call. */
    public ToggleButton holdToggle;
}
