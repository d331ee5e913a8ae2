/*
 * Tests the rules the call flows depend on: when PhoneCallHelper.shouldReject turns a caller away,
 * how rejected and abandoned calls are logged, and that per-call state does not leak into the next
 * call. That state includes the uplink thread and the voicemail recording time. The tests reuse
 * CallJobsTest's helpers to reach the call screen, wait on flow states and read the newest log
 * row, and they check the router command each branch sends.
 */
package jp.ne.talsalin.phs.dialer.phone;

import static jp.ne.talsalin.phs.dialer.phone.CallJobsTest.awaitFlow;
import static jp.ne.talsalin.phs.dialer.phone.CallJobsTest.callScreen;
import static jp.ne.talsalin.phs.dialer.phone.CallJobsTest.latestCall;
import static jp.ne.talsalin.phs.dialer.phone.CallJobsTest.pause;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;

/** The rules and branches that the call jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    @Test
    public void rejectRulesApplyOutsideTheEmergencyWindow() throws Exception {
        AppHost host = new AppHost();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Auto reject is switched on and the list gets 0120*. The entry matches by prefix:
        // 0120333444 is rejected, while 0312120333 is not, though it contains 0120 further in.
        settings.edit().putBoolean("auto_reject_setting", true).commit();
        RejectListDao.getInstance().insert(new RejectData("0120*"));

        assertTrue(PhoneCallHelper.shouldReject(host.app, "0120333444", (byte) 0));
        assertFalse(PhoneCallHelper.shouldReject(host.app, "0312120333", (byte) 0));
        // With an empty number, the byte argument decides. 80 is rejected only once user_no_notify
        // is set, and 67 stays allowed even then.
        assertFalse(PhoneCallHelper.shouldReject(host.app, "", (byte) 80));
        settings.edit().putBoolean("user_no_notify", true).commit();
        assertTrue(PhoneCallHelper.shouldReject(host.app, "", (byte) 80));
        assertFalse(PhoneCallHelper.shouldReject(host.app, "", (byte) 67));

        // Right after an emergency call, every caller gets through.
        CallTimer.getInstance().setTimestamp();
        // Setting the emergency timestamp just now lifts both the list rule and the no-number
        // rule.
        assertFalse(PhoneCallHelper.shouldReject(host.app, "0120333444", (byte) 0));
        assertFalse(PhoneCallHelper.shouldReject(host.app, "", (byte) 80));
    }

    @Test
    public void aRejectListedCallerIsReleasedAndLoggedWhetherRingingOrMissed() throws Exception {
        AppHost host = new AppHost();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("auto_reject_setting", true).putBoolean("call_history_save", true).commit();
        RejectListDao.getInstance().insert(new RejectData("0120*"));
        host.connect();

        host.router.incomingCall("0120333444");
        // The listed caller is released with 0x13 carrying 2 and logged with classification 7, and
        // no call screen is started.
        assertArrayEquals(new byte[] {0x13, 2}, AppHost.command(host.router, 0x13));
        assertEquals(7, latestCall().getHistoryClassification());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        String when = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        host.router.missedCalls(new String[] {"0120555666", when});
        // A missed call from a listed number gets the same classification. The wait is for a
        // second row, since the first is the rejected call.
        AppHost.await(() -> CallLogDao.getInstance().getAllHistory().size() == 2);
        assertEquals("0120555666", latestCall().getCgNumber());
        assertEquals(7, latestCall().getHistoryClassification());
    }

    @Test
    public void aCallerWhoGivesUpWithinThreeSecondsIsALoggedOneRingCallAndTheReleaseIsAnswered() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity screen = callScreen(host);
        assertNotNull(AppHost.command(host.router, 0x15));
        // The caller rings for just over a second before releasing, so the log records one second
        // of ringing and classification 5.
        pause(1100);

        host.router.release(0x64, false);
        assertNotNull(AppHost.command(host.router, 0x14));
        // The screen is already finishing by the time the release has been answered.
        assertTrue(screen.isFinishing());
        CallLogEntry row = latestCall();
        assertEquals(5, row.getHistoryClassification());
        assertEquals(1, row.getIncommingTime());
        assertEquals(0, row.getUnNotifyReason());
    }

    @Test
    public void aCallReleasedAtOnceLeavesOneUplinkForTheNext() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity first = callScreen(host);
        first.findViewById(R.id.bAccept).performClick();
        awaitFlow(first, "connected");
        host.router.release(0x64, false);
        // The first call ends right after connecting, so its uplink must be stopped before the
        // next call starts one.
        assertNotNull(AppHost.command(host.router, 0x14));

        host.router.incomingCall("09033334444");
        PhoneActivity next = callScreen(host);
        next.findViewById(R.id.bAccept).performClick();
        awaitFlow(next, "connected");
        // Half a second for any earlier uplink thread to end before counting.
        pause(500);
        // Threads are found by the name UpwardProc Thread. Exactly one must exist: the second
        // call's.
        long uplinks = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("UpwardProc Thread")).count();
        assertEquals(1, uplinks);
    }

    @Test
    public void aVoicemailsRecordingTimeIsNotCarriedToTheNextCall() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity voicemail = callScreen(host);
        // The user sends the ringing caller to voicemail by hand.
        voicemail.findViewById(R.id.bVoiceMail).performClick();
        awaitFlow(voicemail, "vm_record");
        pause(1100);
        // Rejecting during recording ends it with 0x13 and 0, and the second of recording is
        // logged.
        voicemail.findViewById(R.id.bReject).performClick();
        assertArrayEquals(new byte[] {0x13, 0}, AppHost.command(host.router, 0x13));
        assertTrue(latestCall().getConferenceTime() >= 1);
        AppHost.await(voicemail::isFinishing);

        host.router.incomingCall("09033334444");
        PhoneActivity next = callScreen(host);
        next.findViewById(R.id.bReject).performClick();
        assertArrayEquals(new byte[] {0x13, 0}, AppHost.command(host.router, 0x13));
        assertEquals("09033334444", latestCall().getCgNumber());
        // The next call, rejected at once, must log zero rather than time left over from the
        // voicemail.
        assertEquals(0, latestCall().getConferenceTime());
    }
}
