/*
 * Applies the router's conf sync reply when the dispatcher runs it. The info is stored on the
 * owner and given to the widget and test mode before setState(CONNECTED), so listeners hearing
 * CONNECTED can already read it. After that, the firmware version is updated and a toast shows the
 * router's model name.
 */
package jp.ne.talsalin.phs.dialer;

import com.prilevio.btrouter.ConfSyncInfo;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

class ConfSyncRunnable implements Runnable {
    private final ConfSyncInfo info;
    final BTConnManager owner;
    ConfSyncRunnable(BTConnManager owner, ConfSyncInfo info) {
        this.owner = owner ;
        this.info = info ;
    }

    @Override
    public void run() {
        // Stored first so that getConfSyncInfo is non-null during the CONNECTED transition below.
        owner.confSyncInfo = info;
        WidgetController.getInstance().onConfSync(info);
        TestModeController.getInstance().onConfSync(info);
        owner.setState(ConnectionState.CONNECTED);

        DialerSettings.getInstance().updateFwVersion(info);
        // Routerの型番を表示
        String mesg = String.format(owner.context.getString(R.string.router_connected_show), info.getModelName());
        DialogUtil.showToast(owner.context, mesg);
    }
}
