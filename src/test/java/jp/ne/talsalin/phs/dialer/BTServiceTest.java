/*
 * Drives the Bluetooth service through a whole boot-to-shutdown cycle. System broadcasts go to the
 * receivers the manifest declares, and the service they start is created by hand. The test then
 * watches the service's notifications and the shared BTConnManager state. The order matters:
 * Bluetooth is off at boot, so linking happens only when the later STATE_ON broadcast reaches the
 * service's own receiver.
 */
package jp.ne.talsalin.phs.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {

    /** Delivers a system broadcast to the receivers that the manifest declares for it. */
    static void deliver(AppHost host, Intent intent) throws Exception {
        // Resolves receivers from the manifest and requires exactly one, so none or a second match
        // fails the assertion; onReceive then runs on a fresh instance, at once, on this thread.
        List<ResolveInfo> receivers = host.app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(host.app, intent);
    }

    @Test
    public void bootStartsTheServiceWhichLinksTheRouterWhenBluetoothIsOnAndShutdownStopsIt() throws Exception {
        AppHost host = new AppHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        deliver(host, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(BTService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that intent and
        // taken through onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<BTService> service = Robolectric.buildService(BTService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notices.getNotification(110));
        assertNotNull(notices.getNotification(111));

        // Bluetooth comes on: the service's receiver hears it and the saved router is linked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);

        // The shadow only records the stop, so destroy is called by hand; the checks after it
        // expect onDestroy to cancel both notifications and drop the link.
        deliver(host, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(BTService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, notices.size());
        AppHost.await(() -> BTConnManager.getInstance().getState() != ConnectionState.CONNECTED);
    }
}
