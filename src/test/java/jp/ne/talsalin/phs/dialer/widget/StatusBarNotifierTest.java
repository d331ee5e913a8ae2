/*
 * Checks the status-bar notices the router's reports produce and what tapping each one does. tap()
 * waits for a notification, sends its content intent as a tap would, and returns the activity that
 * started, if any. The first test covers the firmware, center voicemail, missed-call, PHS-quality
 * and low-battery reports in turn on one connection. The second restarts the service and checks
 * that tapping the disconnect notice cancels the pending snooze alarm.
 */
package jp.ne.talsalin.phs.dialer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prilevio.btrouter.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.BTService;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.Links;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneActivity;
import jp.ne.talsalin.phs.dialer.setting.FotaActivity;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotifierTest {
    /**
     * Counts MediaPlayer creations for the low-battery ring; reset before it is used.
     */
    static int rings;

    /** Waits for the notification and taps it: returns the activity it opens, or null. */
    static Intent tap(AppHost host, ShadowNotificationManager notices, int id) throws Exception {
        // Waits first, since notices are posted asynchronously after the router's report.
        AppHost.await(() -> notices.getNotification(id) != null);
        notices.getNotification(id).contentIntent.send();
        AppHost.await(() -> true);
        // Null when the tap started no activity, as for a notice that only stops a sound.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void routerReportsPostNoticesAndAlarmsAndTheirTapsOpenScreensOrStopAlarms() throws Exception {
        AppHost host = new AppHost();
        // Set before connect, so the firmware report arrives as the link comes up and posts
        // notification 128.
        host.router.firmwareState = 3;
        host.connect();
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

        assertEquals(FotaActivity.class.getName(), tap(host, notices, 128).getComponent().getClassName());

        host.router.centerVoicemail(true);
        Intent call = tap(host, notices, 122);
        assertEquals(PhoneActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call must go to the center voicemail number from the string resources.
        assertEquals("tel:" + host.app.getString(R.string.center_vm_telno), call.getDataString());

        // The missed call's time is formatted as yy-MM-dd HH:mm:ss, one hour after the current
        // time.
        String soon = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        host.router.missedCalls(new String[] {"0312345678", soon});
        Intent callLog = tap(host, notices, 120);
        assertEquals(BTPhsActivity.class.getName(), callLog.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, callLog.getAction());
        // The missed-call notice must open BTPhsActivity on a calls directory type, not a separate
        // screen.
        assertEquals("vnd.android.cursor.dir/calls", callLog.getType());

        // Poor PHS quality sounds the router's alarm until its notice is tapped.
        host.router.phsQuality(true);
        // A non-null soundPool shows the alarm is playing; tapping notice 125 must clear it and
        // open nothing.
        AppHost.await(() -> SoundPlayer.getInstance().soundPool != null);
        assertNull(tap(host, notices, 125));
        assertNull(SoundPlayer.getInstance().soundPool);

        // Low router battery rings on the phone when no call screen is up.
        rings = 0;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings++);
        host.router.lowBattery(true);
        // Both the notice and exactly one ring are required.
        AppHost.await(() -> notices.getNotification(126) != null && rings == 1);
    }

    @Test
    public void afterTheServiceRestartsTappingTheDisconnectNoticeStopsTheSnooze() throws Exception {
        AppHost host = new AppHost();
        // Stored as "2" before connect, so the disconnect that follows uses the snooze setting.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("bt_alarm", "2").commit();
        host.connect();
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));

        // The service stops, which releases the link, and starts again, as at the next launch.
        host.service.destroy();
        Robolectric.buildService(BTService.class).create();
        // The released link schedules the disconnect alarm, and firing it must schedule a snooze.
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.await(() -> true);
        assertEquals(AlarmActionReceiver.BT_DISCONNECT_ALARM_ACTION,
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        tap(host, notices, 127);
        // Tapping the disconnect notice must cancel the snooze, even though it was posted by the
        // restarted service.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
