/*
 * Keeps one shared number pad for sending tones during a call. createView inflates the pad layout
 * and registers this listener on its twelve keys. Each key press then appends the key's character
 * to a shared buffer, vibrates, starts the matching DTMF tone, sends the character through
 * CallController and redraws the pad's number field. Releasing or cancelling the touch stops the
 * tone. showDigits lets other code append characters to the same buffer without sending them, and
 * reset clears the buffer and drops the pad view so the next createView starts fresh.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.app.Activity;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ResultException;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * The View.OnTouchListener for A small number pad.
 */
public class DialPadTouchListener implements View.OnTouchListener {
    /** The singleton of this class. */
    static DialPadTouchListener instance = new DialPadTouchListener();
    /** The number sent to the network. */
    StringBuilder digits = new StringBuilder();
    /** The small number pad view. */
    View dialPadView = null;

    /**
     * Constructor.
     */
    DialPadTouchListener() {
    }

    /**
     * Return the instance.
     *
     * @return The instance.
     */
    public static DialPadTouchListener getInstance() {
        // The instance is created eagerly in the static field, so every caller shares one digit
        // buffer and one pad view.
        return instance;
    }

    /**
     * Push digit.
     *
     * @param digit the digit
     */
    private void sendPbDigit(String digit) {
        // A failed send is only logged and never rethrown, so onTouch still appends and shows the
        // digit even when pushButton threw.
        try {
            CallController.getInstance().pushButton(digit);
        } catch (ResultException e) {
            AppLog.logException("The error occurred in PB sending out.", e);
        }

    }

    /**
     * Create the small number pad.
     *
     * @param activity The activity.
     * @return The small number pad view.
     */
    public View createView(Activity activity) {
        // Clearing first means a pad built for a new call starts with an empty number field, even
        // if the shared buffer still held digits from an earlier pad.
        digits.setLength(0);
        // get the view.
        dialPadView = View.inflate(activity, R.layout.c_pbdial, null);
        DialogUtil.applyTypeface(dialPadView);
        // Register the listener to all buttons.
        dialPadView.findViewById(R.id.bDialOne).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialTwo).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialThree).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialFour).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialFive).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialSix).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialSeven).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialEight).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialNine).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialZero).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialHashMark).setOnTouchListener(this);
        dialPadView.findViewById(R.id.bDialAsterisk).setOnTouchListener(this);
        // return the view.
        return dialPadView;
    }

    /**
     * Show the digits.
     *
     * @param digit the digits that will be stored.
     */
    public void showDigits(String digit) {
        // dialPadView must already be set by createView. The appended text is only shown, not
        // sent, and it lands in the same buffer as keyed digits, in the order it arrives.
        digits.append(digit);
        TextView tv = (TextView) dialPadView.findViewById(R.id.etPhoneNum);
        tv.setText(digits.toString());
    }

    /**
     * Reset this object.
     */
    public void reset() {
        // After this, showDigits and onTouch cannot reach the number field until createView runs
        // again.
        digits.setLength(0);
        dialPadView = null;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // check the action.
        if (action == MotionEvent.ACTION_DOWN) {
            // All work happens on ACTION_DOWN, so a character is sent once per press, as the key
            // goes down. ACTION_MOVE and other actions match no branch and do nothing.
            switch (v.getId()) {
            // Every key case keeps the same order: record the character, vibrate, start its DTMF
            // tone, then send it. The tone keeps sounding until ACTION_UP or ACTION_CANCEL stops
            // it.
            case R.id.bDialOne:
                digits.append("1");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_1);
                sendPbDigit("1");
                break;
            case R.id.bDialTwo:
                digits.append("2");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_2);
                sendPbDigit("2");
                break;
            case R.id.bDialThree:
                digits.append("3");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_3);
                sendPbDigit("3");
                break;
            case R.id.bDialFour:
                digits.append("4");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_4);
                sendPbDigit("4");
                break;
            case R.id.bDialFive:
                digits.append("5");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_5);
                sendPbDigit("5");
                break;
            case R.id.bDialSix:
                digits.append("6");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_6);
                sendPbDigit("6");
                break;
            case R.id.bDialSeven:
                digits.append("7");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_7);
                sendPbDigit("7");
                break;
            case R.id.bDialEight:
                digits.append("8");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_8);
                sendPbDigit("8");
                break;
            case R.id.bDialNine:
                digits.append("9");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_9);
                sendPbDigit("9");
                break;
            case R.id.bDialAsterisk:
                digits.append("*");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_S);
                sendPbDigit("*");
                break;
            case R.id.bDialZero:
                digits.append("0");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_0);
                sendPbDigit("0");
                break;
            // The hash key uses ToneGenerator.TONE_DTMF_P and the asterisk key uses TONE_DTMF_S,
            // the platform's pound and star tones.
            case R.id.bDialHashMark:
                digits.append("#");
                AlertManager.getInstance().vibrateForDialpad();
                AlertManager.getInstance().playDtmfTone(ToneGenerator.TONE_DTMF_P);
                sendPbDigit("#");
                break;
            // A view without a key id appends nothing, but the number field below is still redrawn
            // with the unchanged buffer.
            default:
                break;
            }
            // show the digits.
            TextView tv = (TextView) dialPadView.findViewById(R.id.etPhoneNum);
            // The whole buffer is redrawn on each press. For example, pressing 1 and then 2 shows
            // "12".
            tv.setText(digits.toString());

        } else if (action == MotionEvent.ACTION_UP) {
            // The tone is stopped on both up and cancel, so it also ends when a parent view takes
            // the gesture away before the finger lifts.
            AlertManager.getInstance().stopDtmfTone();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            AlertManager.getInstance().stopDtmfTone();
        }
        // Returning false leaves the event unconsumed, so the key's own touch handling, such as
        // its pressed state, still runs.
        return false;
    }

}
