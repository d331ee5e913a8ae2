/*
 * Activity that shows one dialog chosen by the "type" and "message" extras, so any Context can
 * raise it. onCreate and onNewIntent both lead into showIntent, which replaces any dialog already
 * shown. The static current reference, guarded by lock, lets isShowing report whether an instance
 * is alive and not finishing.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.ErrorHandler;

/**
 * 親ActivityをresumeからonPauseに出来るダイアログ表示
 */
public class ShowDialogActivity extends BaseActivity {
    static Object lock = new Object();
    /**
     * The most recently created instance. It is set in onCreate and cleared in its onDestroy.
     */
    static ShowDialogActivity current = null;

    /**
     * ダイアログを表示
     * 
     * @param context 呼び出し元Context
     * @param kind メッセージ種類
     * @param message 通知メッセージ
     */
    public static void show(Context context, MessageKind kind, String message) {
        /* ProgressDialogその他をActivity上で表示 */
        Intent intent = new Intent(context, ShowDialogActivity.class);
        intent.putExtra("type", kind);
        intent.putExtra("message", message);
        // NEW_TASK is needed because context may be a Service or other non-Activity, and
        // startActivity from such a context throws without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isShowing() {
        // isFinishing makes an instance that has called finish, but is not yet destroyed, count as
        // not showing.
        synchronized (lock) {
            return current != null && !current.isFinishing();
        }
    }

    Callback callback = new ActivityFinisher(this);
    Dialog dialog;

    void showIntent(Intent intent) {
        AppLog.logVerboseWithArgs("called.", intent);
        // A new request replaces the dialog already shown instead of stacking a second one.
        if (dialog != null) {
            dialog.dismiss();
        }
        MessageKind messageKind = (MessageKind) intent.getSerializableExtra("type");
        String message = intent.getStringExtra("message");
        // A missing "type" extra leaves messageKind null, and switching on it throws
        // NullPointerException, which the callers' catch blocks turn into an error dialog.
        switch (messageKind) {
        case ERROR:
            dialog = DialogUtil.showErrorDialog(this, message, callback);
            break;
        case WARNING:
            dialog = DialogUtil.showWarningDialog(this, message, callback);
            break;
        case INFO:
            dialog = DialogUtil.showInfoDialog(this, message, callback);
            break;
        case PROGRESS:
            dialog = DialogUtil.showProgressDialog(this, message);
            break;
        default:
            // Any other kind shows nothing and closes the activity.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so isShowing already reports this instance while its dialog
        // is being built.
        synchronized (lock) {
            current = this;
        }

        try {

            super.onCreate(savedInstanceState);
            showIntent(this.getIntent());

        } catch (Exception ex) {

            ErrorHandler.showErrorDialog(this, ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            // Clears current only if no newer instance has replaced it, so destroying an older
            // instance leaves the newer one visible to isShowing.
            if (current == this) {
                current = null;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {

            super.onNewIntent(intent);
            showIntent(intent);

        } catch (Exception ex) {

            ErrorHandler.showErrorDialog(this, ex);
        }
    }
}
