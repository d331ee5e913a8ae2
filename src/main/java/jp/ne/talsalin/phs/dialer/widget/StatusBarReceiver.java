/*
 * Receives the app's STATUS_BAR broadcasts, which a notice built by createStatusIntent sends when
 * tapped. It reads the notification_id and param extras and passes them to the owning notifier's
 * dispatchEvent. Any exception thrown while handling, including one from a broadcast with no
 * action, is caught and shown as an error toast.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DebugLog;

/*
 * ステータスバー通知に反応するReceiver
 */
class StatusBarReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            AppLog.logDebugWithArgs("action = ", action, intent.getSourceBounds());
            DebugLog.logBundle(intent.getExtras());
    
            if(action.equals("jp.ne.talsalin.phs.dialer.action.STATUS_BAR")) {
                // A missing ID extra gives -1, which dispatchEvent ignores.
                int id = intent.getIntExtra("notification_id", -1);
                String param = intent.getStringExtra("param");
                
                owner.dispatchEvent(id, param);
            }
        } catch(Exception e) {
            ErrorHandler.showErrorToast(context, e);
        }
    }

    StatusBarReceiver(StatusBarNotifier notifier) {
        this.owner = notifier;
    }
    
    /**
     * Set once at construction to the notifier that registers this receiver.
     */
    final StatusBarNotifier owner;
}
