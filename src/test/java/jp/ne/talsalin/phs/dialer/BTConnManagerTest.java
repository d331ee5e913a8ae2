/*
 * Tests the app's Bluetooth link end to end through AppHost. The first test connects and watches
 * status polling change the icons. It then drops the router and checks that the alarm rings at the
 * delay and at each snooze, and that everything clears on reconnect. The second test checks that a
 * link loss still reconnects after a bond broadcast has ended the connect thread.
 */
package jp.ne.talsalin.phs.dialer;

import static jp.ne.talsalin.phs.dialer.Links.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTConnManagerTest {
    /**
     * Static so the media player's create listener can count into it. It is zeroed before the
     * router drops, so earlier sounds don't count.
     */
    static int rings;

    @Test
    public void connectsPollsAndWhenTheLinkIsLostAlarmsSnoozesAndReconnects() throws Exception {
        AppHost host = new AppHost();
        host.router.model = "PR-7";
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("bt_alarm", "2").commit();
        BTPhsActivity activity = host.connect();
        // The toast is built from the model set above: "PR-7" gives "Connected to PR-7."
        AppHost.await(() -> "Connected to PR-7.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.picticon_bluetooth_normal, icon(activity, R.id.ivPictoBluetooth));
        assertEquals(R.drawable.picticon_antenna3, icon(activity, R.id.ivPictoAntenna));
        assertEquals(R.drawable.picticon_battery3, icon(activity, R.id.ivPictoBattery));

        // The icons follow the new values through polling, with no new connect. Antenna 6 shows
        // antenna4, and battery 4 shows the charging icon.
        host.router.antenna = 6;
        host.router.battery = 4;
        AppHost.await(() -> icon(activity, R.id.ivPictoAntenna) == R.drawable.picticon_antenna4
                && icon(activity, R.id.ivPictoBattery) == R.drawable.picticon_battery_charge);

        // The router goes away: after the delay the alarm rings, then again at each snooze.
        rings = 0;
        // Each MediaPlayer the app creates counts as one ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings++);
        host.router.drop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The alarm is scheduled once the app notices the loss. By then the antenna icon is
        // blanked to translucent.
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(R.drawable.translucent, icon(activity, R.id.ivPictoAntenna));
        // Firing the scheduled alarm directly skips its wait. Each firing creates one player and
        // schedules the next snooze, which the second fireAlarm then uses.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.await(() -> rings == 1);
        assertEquals(host.app.getString(R.string.notification_bt_disconnected_snooze_text),
                shadowOf(notices.getNotification(127)).getContentText());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.await(() -> rings == 2);

        // It comes back: the app links again and the alarm and its notice end.
        Links.nextRouter();
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);
        // Once connected again, both the snooze notice with id 127 and the scheduled alarm are
        // gone.
        assertNull(notices.getNotification(127));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void reconnectsAfterALinkLossThatFollowsABondChange() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The bond broadcast carries no extras. The test goes on only once the connect thread has
        // ended.
        AppHost.await(() -> !BTConnManager.getInstance().connectThread.isAlive());

        Links.nextRouter();
        // Cleared so that the wait below sees only toasts raised after the drop.
        ShadowToast.reset();
        host.router.drop();
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Passing here means the link loss led to a new connection, even though the bond change
        // had ended the connect thread.
        assertEquals(ConnectionState.CONNECTED, BTConnManager.getInstance().getState());
    }
}
