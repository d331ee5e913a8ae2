/*
 * Builds, shows and returns dialogs for the settings screens, so callers keep the returned dialog
 * to dismiss it later. Buttons are wired through ClickListener and cancelling through
 * CancelListener, each given the Activity and a Callback that performs the action. The
 * response-time dialog pairs a NumberPicker with ResponseTimeSaver, which stores the picked value
 * when the positive button is pressed. The plain progress dialog and the info dialog have no
 * buttons and cannot be cancelled by the user, so the caller must dismiss them.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.CancelListener;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.ClickListener;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * ダイアログを生成して表示し、表示したダイアログを返す。
 */
public class SettingDialogs {
    /**
     * The Setting button saves the picked value through ResponseTimeSaver; Cancel and cancelling
     * by back both run DialogUtil.defaultCallback and leave the stored value unchanged.
     */
    public static AlertDialog showResponseTimeDialog(Activity activity,
            Preference preference, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.response_dialog, null);
        // The saver keeps this same view, so at click time it reads the picker configured below.
        ResponseTimeSaver saver = new ResponseTimeSaver(view, preference);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.setting_button_setting),
                new ClickListener(activity, saver));
        builder.setNegativeButton(activity.getString(R.string.button_cancel),
                new ClickListener(activity, DialogUtil.defaultCallback));
        builder.setOnCancelListener(new CancelListener(activity, DialogUtil.defaultCallback));
        builder.setCancelable(true);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        NumberPicker np = (NumberPicker) view.findViewById(R.id.npResponseTime);
        // Looks up the platform's internal id of the NumberPicker's text field and makes that
        // field unfocusable, so the value is changed by scrolling the picker rather than by
        // typing.
        int idInputText = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
        View inputText = np.findViewById(idInputText);
        inputText.setFocusable(false);

        // Bounds and default come from string resources parsed as ints; a resource that is not a
        // number throws NumberFormatException. The stored value is used when present, otherwise
        // initial_response_time.
        np.setMaxValue(Integer.parseInt(activity.getString(R.string.max_response_time)));
        np.setMinValue(Integer.parseInt(activity.getString(R.string.min_response_time)));
        np.setValue(preference.getSharedPreferences().getInt(
                        preference.getKey(),
                        Integer.parseInt(activity.getString(R.string.initial_response_time))));

        return dialog;
    }

    /**
     * Yes runs yesCallback; No and any cancel both run noCallback, so the caller sees only two
     * outcomes.
     */
    public static AlertDialog showConfirmDialog(Activity activity,
            String title, String message, Callback yesCallback, Callback noCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.button_yes),
                new ClickListener(activity, yesCallback));
        builder.setNegativeButton(activity.getString(R.string.button_no),
                new ClickListener(activity, noCallback));
        builder.setOnCancelListener(new CancelListener(activity, noCallback));
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Callback.execute() takes no arguments, so the callback has to read what was entered in
     * reject_dialog from the returned dialog's view.
     */
    public static AlertDialog showRejectNumberDialog(Activity activity, Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle(activity.getString(R.string.reject_number_regist));
        builder.setPositiveButton(activity.getString(R.string.setting_button_regist),
                new ClickListener(activity, callback));
        builder.setNegativeButton(activity.getString(R.string.button_cancel),
                new ClickListener(activity, DialogUtil.defaultCallback));
        builder.setOnCancelListener(new CancelListener(activity, DialogUtil.defaultCallback));
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.reject_dialog, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss it, while back still cancels and runs
        // DialogUtil.defaultCallback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    /**
     * A spinner that neither back nor an outside touch dismisses; the caller must keep the
     * returned dialog and dismiss it when the work ends.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Like showProgressDialog, but back cancels it and runs callback; an outside touch still does
     * nothing.
     */
    public static ProgressDialog showCancelableProgressDialog(Activity activity, String title, String message, Callback callback) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new CancelListener(activity, callback));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Title and message only, with no buttons and cancelling disabled; it stays until the caller
     * dismisses the returned dialog.
     */
    public static AlertDialog showInfoDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
