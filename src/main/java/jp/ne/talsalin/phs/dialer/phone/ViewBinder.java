package jp.ne.talsalin.phs.dialer.phone;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.ne.talsalin.phs.dialer.R;

/**
 * The class to bind views.
 * This class binds the views associated with telephone call and actions.
 */
public class ViewBinder {
    /**
     * Binds the views of the profile area.
     *
     * @param layout The layout.
     * @return The ProfileViewHolder.
     */
    public static ProfileViewHolder bindCallViews(View layout) {
        // A lookup returns null if the layout lacks that id, and a widget of another type fails
        // the cast. Later calls through the holder then throw.
        ProfileViewHolder profileVH = new ProfileViewHolder();
        profileVH.phoneNumber = (TextView) layout.findViewById(R.id.tvPhoneNum);
        profileVH.subAddress = (TextView) layout.findViewById(R.id.tvCgSubAddress);
        profileVH.ctNumber = (TextView) layout.findViewById(R.id.tvCtNumber);
        profileVH.nonNotify = (TextView) layout.findViewById(R.id.tvNonNotify);
        profileVH.callName = (TextView) layout.findViewById(R.id.tvCallName);
        profileVH.phoneType = (TextView) layout.findViewById(R.id.tvPhoneType);
        profileVH.image = (ImageView) layout.findViewById(R.id.ivImage);
        profileVH.voiceMailIcon = (ImageView) layout.findViewById(R.id.ivVoiceMail);
        profileVH.releaseReason = (TextView) layout.findViewById(R.id.tvReleaseReason);
        profileVH.dialSend = (Button) layout.findViewById(R.id.bDialSend);
        profileVH.time = (Chronometer) layout.findViewById(R.id.tvTime);
        return profileVH;
    }

    /**
     * Hides all views in the profile area.
     *
     * @param holder This instance will keep the view.
     */
    public static void hideCallViews(ProfileViewHolder holder) {
        // The image view is not hidden here.
        holder.callName.setVisibility(View.GONE);
        holder.phoneType.setVisibility(View.GONE);
        holder.phoneNumber.setVisibility(View.GONE);
        holder.subAddress.setVisibility(View.GONE);
        holder.ctNumber.setVisibility(View.GONE);
        holder.nonNotify.setVisibility(View.GONE);
        holder.releaseReason.setVisibility(View.GONE);
        holder.dialSend.setVisibility(View.GONE);
        // The time and voice mail icon use INVISIBLE rather than GONE, so they keep their space in
        // the layout.
        holder.time.setVisibility(View.INVISIBLE);
        holder.voiceMailIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the non-notify text, the name or the phone number
     * displayed on the profile area.
     *
     * @param holder This instance will keep the view.
     * @return The displayed text.
     */
    public static String getDisplayedNumber(ProfileViewHolder holder) {
        // Priority is the non-notify text, then the name, then the number. The result is empty
        // when none of the three is visible.
        String result = "";
        if (holder.nonNotify.getVisibility() == View.VISIBLE) {
            result = holder.nonNotify.getText().toString();
        } else if (holder.callName.getVisibility() == View.VISIBLE) {
            result = holder.callName.getText().toString();
        } else if (holder.phoneNumber.getVisibility() == View.VISIBLE) {
            result = holder.phoneNumber.getText().toString();
        }
        return result;
    }

    /**
     * Binds the buttons used during a call.
     *
     * @param layout The layout.
     * @return The InCallButtons.
     */
    public static InCallButtons bindInCallButtons(View layout) {
        InCallButtons holder = new InCallButtons();
        // Every id except hangup must be a ToggleButton in the layout.
        holder.dialPbToggle = (ToggleButton) layout.findViewById(R.id.bDialPB);
        holder.hangupButton = (Button) layout.findViewById(R.id.bHangup);
        holder.memoToggle = (ToggleButton) layout.findViewById(R.id.bMemo);
        holder.speakerToggle = (ToggleButton) layout.findViewById(R.id.bSpeaker);
        holder.muteToggle = (ToggleButton) layout.findViewById(R.id.bMute);
        holder.holdToggle = (ToggleButton) layout.findViewById(R.id.bHold);
        return holder;
    }

    /**
     * Binds the buttons used for an incoming call.
     *
     * @param layout The layout.
     * @return The IncomingButtons.
     */
    public static IncomingButtons bindIncomingButtons(View layout) {
        IncomingButtons holder = new IncomingButtons();
        holder.acceptButton = (Button) layout.findViewById(R.id.bAccept);
        holder.stopRingtoneToggle = (ToggleButton) layout.findViewById(R.id.bStopRingtone);
        holder.voiceMailButton = (Button) layout.findViewById(R.id.bVoiceMail);
        holder.rejectButton = (Button) layout.findViewById(R.id.bReject);
        return holder;
    }
}
