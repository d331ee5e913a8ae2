package jp.ne.talsalin.phs.dialer.phone;

import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The container for the views of the profile area (R.layout.c_profile).
 */
public class ProfileViewHolder {
    /** The phone number. */
    public TextView phoneNumber;
    /** The sub address of the caller. */
    public TextView subAddress;
    /** The called number. */
    public TextView ctNumber;
    /** The reason why the number is not notified. */
    public TextView nonNotify;
    /** The contact name. */
    public TextView callName;
    /** The phone type label. */
    public TextView phoneType;
    /** The contact photo. */
    public ImageView image;
    /** The voice mail icon. */
    public ImageView voiceMailIcon;
    /** The reason why the call was released. */
    public TextView releaseReason;
    /** The button to send the stored digits. */
    public Button dialSend;
    /** The call time. */
    public Chronometer time;
}
