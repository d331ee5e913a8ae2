/*
 * Tests the alarm that sounds when the router link drops, for each value of the bt_alarm
 * preference. A drop schedules a system alarm; fire() fires the next one and counts how many
 * MediaPlayers were created while it ran, one per ring. Snoozes are further scheduled alarms, so a
 * test fires alarms until none is left and checks the text of notification 127 along the way.
 * After each drop the tests wait for the next router to connect before dropping again.
 */
package jp.ne.talsalin.phs.dialer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.Links;
import jp.ne.talsalin.phs.dialer.R;

import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BtAlarmControllerTest {
    /**
     * Static and shared by the tests, and bumped by the MediaPlayer create listener; fire returns
     * a difference, so counts left by earlier tests do no harm.
     */
    static int rings;

    /** Fires the next alarm, as the system does when its time comes, and counts the rings. */
    static int fire(ShadowAlarmManager alarms) throws Exception {
        int before = rings;
        // peekNextScheduledAlarm is null when nothing is scheduled, so callers wait for an alarm
        // before firing.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The condition always holds; the wait is here so the work the alarm started can finish
        // before the rings are counted.
        AppHost.await(() -> true);
        return rings - before;
    }

    @Test
    public void aSecondDisconnectRingsOnceAtEachAlarmAndSnoozesTwiceAgain() throws Exception {
        AppHost host = new AppHost();
        // Stored as the String "2" before connect, so it is in force when the link drops.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("bt_alarm", "2").commit();
        host.connect();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings++);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

        // First loss: the delayed alarm and one snooze, then the router is back.
        host.router.drop();
        // The alarm is scheduled asynchronously after the drop, so the test waits until one
        // exists.
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(1, fire(alarms));
        // The second alarm is the snooze, and it rings once as well.
        assertEquals(1, fire(alarms));
        // The next router is the one that reconnects; the test waits for CONNECTED so the second
        // drop starts from a live link.
        RouterStandIn second = Links.nextRouter();
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);

        // Second loss: one ring at each alarm, and two snoozes before the plain notice.
        second.drop();
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(1, fire(alarms));
        // On the second loss there is one more alarm than on the first; after the second one the
        // notice still shows the snooze text.
        assertEquals(1, fire(alarms));
        assertEquals(host.app.getString(R.string.notification_bt_disconnected_snooze_text),
                shadowOf(notices.getNotification(127)).getContentText());
        assertEquals(1, fire(alarms));
        assertEquals(host.app.getString(R.string.notification_bt_disconnected_text),
                shadowOf(notices.getNotification(127)).getContentText());
        // After the plain notice nothing is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theDisconnectAlarmsPlayerIsReleasedOnceItHasPlayed() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        // A one-element array, so the lambda can store the player's shadow.
        ShadowMediaPlayer[] alarm = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm[0] = shadow);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        host.router.drop();
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        fire(alarms);
        // Moves the main looper's clock 1100 ms ahead so the playback can finish and the player
        // can be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // END is the state a MediaPlayer enters once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, alarm[0].getState());
    }

    @Test
    public void theDefaultSettingRingsOnceAndTheSilentOneNever() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings++);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        RouterStandIn router = host.router;
        // "1" must ring once and "3" never; each pass drops the link, fires its only alarm and
        // reconnects.
        for (String setting : new String[] {"1", "3"}) {
            // Changed while connected, so this passes only if the value is read when the link
            // drops.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("bt_alarm", setting).commit();
            router.drop();
            AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
            assertEquals(setting.equals("1") ? 1 : 0, fire(alarms));
            assertEquals(host.app.getString(R.string.notification_bt_disconnected_text),
                    shadowOf(notices.getNotification(127)).getContentText());
            assertNull(alarms.peekNextScheduledAlarm());
            // The old router is gone, so the next pass drops the one that reconnected.
            router = Links.nextRouter();
            AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);
        }
    }
}
