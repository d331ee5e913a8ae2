/*
 * Runs the dialer's call flows end to end on Robolectric. Each test builds an AppHost and connects
 * it, then either taps the app's own views or makes the host's router raise events. It checks what
 * the screen shows, which command bytes the router received, and what landed in the call log, memo
 * and recording stores. Static helpers hold the shared mechanics: callScreen picks up and runs the
 * PhoneActivity the app started, and awaitFlow waits on the call state manager's current name. tap
 * and pause feed input and let the main looper run in real time, and connectedCall chains these
 * into a dialled, answered call. CallRulesTest imports several of these helpers, so their
 * signatures are shared.
 */
package jp.ne.talsalin.phs.dialer.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;

/** Jobs A6-A11: the dial pad and PHS calls, run from the app's screens against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Waits up to millis for the router to receive a command with this code and returns its bytes.
     * The voicemail test relies on getting null when none arrives in time. An interrupt becomes an
     * AssertionError, so callers need not declare InterruptedException.
     */
    static byte[] poll(AppHost host, int code, long millis) {
        try {
            return host.router.awaitCommand(code, millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The call screen that the app starts, run as the system runs it. */
    static PhoneActivity callScreen(AppHost host) throws Exception {
        // A one-slot array lets the lambda below keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        AppHost.await(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        // Fails at once if the app started some other activity first.
        assertEquals(PhoneActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the screen is built
        // from the captured intent and taken through create, start and resume here. Call this once
        // per expected start, because getNextStartedActivity consumes the intent it returns.
        return Robolectric.buildActivity(PhoneActivity.class, started[0]).setup().get();
    }

    static String title(PhoneActivity screen) {
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    static void awaitFlow(PhoneActivity screen, String name) throws Exception {
        // Polls until the call state manager reports the named state. The names these tests wait
        // on are alerting, connected, hangup, vm_play and vm_record.
        AppHost.await(() -> name.equals(screen.callStateManager.getCurrentName()));
    }

    static void tap(View key) {
        long t = SystemClock.uptimeMillis();
        // The key is pressed through touch dispatch: a down, then an up 50 ms later, both at
        // (1,1), so listeners on touch events fire as they would for a finger. Buttons whose click
        // is all that matters are driven with performClick instead.
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Waits in wall-clock time while draining the main looper every 10 ms. Work the app posts to
     * the main thread, such as timers and screen updates, then runs while its background threads
     * keep going. A plain sleep would leave those posts queued.
     */
    static void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static CallLogEntry latestCall() {
        // Index 0 is taken as the newest row, so every caller depends on getAllHistory returning
        // the most recent entry first.
        return (CallLogEntry) CallLogDao.getInstance().getAllHistory().get(0);
    }

    /** Dials 0311112222 from the dial pad and waits until the far end answers. */
    static PhoneActivity connectedCall(AppHost host, BTPhsActivity main) throws Exception {
        View pad = main.getFragmentManager().findFragmentByTag("phone").getView();
        // Ten presses spelling 0311112222, the number checked against the router's dial command
        // below.
        int[] keys = {R.id.bDialZero, R.id.bDialThree, R.id.bDialOne, R.id.bDialOne, R.id.bDialOne, R.id.bDialOne,
                R.id.bDialTwo, R.id.bDialTwo, R.id.bDialTwo, R.id.bDialTwo};
        for (int key : keys)
            tap(pad.findViewById(key));
        pad.findViewById(R.id.bCalling).performClick();
        PhoneActivity screen = callScreen(host);
        // The dial command carries the number from byte offset 2. Reading 10 bytes there must give
        // back exactly the ten digits tapped.
        assertEquals("0311112222", new String(AppHost.command(host.router, 0x11), 2, 10));
        // The far end is told to answer only once the screen reaches alerting, so the order of the
        // flow is checked, not just where it ends.
        awaitFlow(screen, "alerting");
        host.router.farEndAnswers();
        awaitFlow(screen, "connected");
        return screen;
    }

    @Test
    public void dialPadTakesDigitsDeletesAddsAPrefixAndCalls() throws Exception {
        AppHost host = new AppHost();
        BTPhsActivity main = host.connect();
        View pad = main.getFragmentManager().findFragmentByTag("phone").getView();
        TextView display = (TextView) pad.findViewById(R.id.etPhoneNum);

        for (int key : new int[] {R.id.bDialZero, R.id.bDialNine, R.id.bDialZero, R.id.bDialFive, R.id.bDialFive})
            tap(pad.findViewById(key));
        // After 0,9,0,5,5 the delete removes the last 5 and the 1 is appended: 0905 plus 1 gives
        // 09051.
        pad.findViewById(R.id.bDelete).performClick();
        tap(pad.findViewById(R.id.bDialOne));
        assertEquals("09051", display.getText().toString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_prefix_184));
        // The prefix menu puts 184 in front. Hyphens are stripped because the display may format
        // the number.
        assertEquals("18409051", display.getText().toString().replace("-", ""));

        pad.findViewById(R.id.bCalling).performClick();
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18409051", call.getDataString());
        // A default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(call.getBooleanExtra("bunkeiType", true));
        // Placing the call clears the pad.
        assertEquals("", display.getText().toString());
    }

    @Test
    public void outgoingCallAlertsConnectsWithItsTimerHangsUpAndIsLogged() throws Exception {
        AppHost host = new AppHost();
        PhoneActivity screen = connectedCall(host, host.connect());
        assertEquals("In call", title(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvTime).getVisibility());

        // Just over one second in call, so the logged conference time can reach 1.
        pause(1100);
        screen.findViewById(R.id.bHangup).performClick();
        // Hanging up sends command 0x13 with a second byte of 0. The rejected-caller test in
        // CallRulesTest sees the same code with 2.
        assertArrayEquals(new byte[] {0x13, 0}, AppHost.command(host.router, 0x13));
        assertEquals("Call ended", title(screen));
        CallLogEntry row = latestCall();
        assertEquals("0311112222", row.getCgNumber());
        assertEquals(1, row.getCallKbn());
        assertEquals(1, row.getHistoryClassification());
        assertTrue(row.getConferenceTime() >= 1);
        // The screen closes itself after showing that the call ended.
        AppHost.await(screen::isFinishing);
    }

    @Test
    public void inCallControlsHoldMuteSpeakerSendTonesAndRecordAMemo() throws Exception {
        AppHost host = new AppHost();
        PhoneActivity screen = connectedCall(host, host.connect());

        screen.findViewById(R.id.bHold).performClick();
        assertEquals("On hold", title(screen));
        assertTrue(CallController.getInstance().isOnHold());
        // Mute is disabled while the call is held.
        assertFalse(screen.findViewById(R.id.bMute).isEnabled());
        screen.findViewById(R.id.bHold).performClick();
        assertEquals("In call", title(screen));
        assertFalse(CallController.getInstance().isOnHold());

        // The far end hears the microphone, and silence while muted.
        int sound = host.router.uplinkSoundFrames();
        // First wait until microphone audio is flowing, more than 10 sound frames past the
        // starting count, so the muted check below compares against a live uplink.
        AppHost.await(() -> host.router.uplinkSoundFrames() > sound + 10);
        screen.findViewById(R.id.bMute).performClick();
        // The 300 ms lets frames already in flight when mute was tapped arrive before the counts
        // are sampled.
        pause(300);
        int frames = host.router.uplinkFrames();
        int muted = host.router.uplinkSoundFrames();
        pause(1000);
        assertTrue(host.router.uplinkFrames() > frames + 10);
        // Over the next second, frames keep flowing (more than 10 new ones), yet at most one more
        // of them carries sound, allowing for one frame on the boundary.
        assertTrue(host.router.uplinkSoundFrames() <= muted + 1);
        screen.findViewById(R.id.bMute).performClick();
        AppHost.await(() -> host.router.uplinkSoundFrames() > muted + 10);

        screen.findViewById(R.id.bSpeaker).performClick();
        assertTrue(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        screen.findViewById(R.id.bDialPB).performClick();
        tap(screen.findViewById(R.id.bDialFive));
        // With the tone pad open, pressing 5 sends command 0x22 with the bytes 1 and '5', and the
        // digit is echoed in the pad's own field.
        assertArrayEquals(new byte[] {0x22, 1, '5'}, AppHost.command(host.router, 0x22));
        assertEquals("5", ((TextView) screen.findViewById(R.id.etPhoneNum)).getText().toString());
        screen.findViewById(R.id.bDialPB).performClick();
        // Closing the tone pad shows the caller's number again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPhoneNum).getVisibility());

        screen.findViewById(R.id.bMemo).performClick();
        // The memo records for the second between the two taps, and exactly one memo row must
        // result, tagged with the call's number.
        pause(1000);
        screen.findViewById(R.id.bMemo).performClick();
        List<?> memos = MemoDao.getInstance().getAll();
        assertEquals(1, memos.size());
        CallMemoItem memo = (CallMemoItem) memos.get(0);
        assertEquals("0311112222", memo.getTelNo());
        assertEquals(0, memo.getUnNotifyReason());
        // 44 + 320 * 20 = 6444 bytes: the memo file must be longer than a 44-byte head plus twenty
        // 320-byte blocks.
        assertTrue(new File(host.app.getFilesDir(), memo.getFilePath()).length() > 44 + 320 * 20);
    }

    @Test
    public void incomingCallRingsIsAnsweredAndHeldForACellularCall() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity screen = callScreen(host);
        assertEquals("Incoming call", title(screen));
        assertEquals("09011112222", ((TextView) screen.findViewById(R.id.tvPhoneNum)).getText().toString().replace("-", ""));
        // The app acknowledges ringing to the router with command 0x15 before the user does
        // anything.
        assertNotNull(AppHost.command(host.router, 0x15));

        screen.findViewById(R.id.bAccept).performClick();
        // Accepting sends 0x12 before the flow reaches connected.
        assertNotNull(AppHost.command(host.router, 0x12));
        awaitFlow(screen, "connected");

        // A cellular call rings: the PHS call is held at the router until the user resumes it.
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's telephony shadow raises the cellular ringing state. The app turns this
        // into command 0x21 with 1 and an On hold screen whose hold button stays disabled during
        // the cellular call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0355556666");
        assertArrayEquals(new byte[] {0x21, 1}, AppHost.command(host.router, 0x21));
        assertEquals("On hold", title(screen));
        assertFalse(screen.findViewById(R.id.bHold).isEnabled());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Resuming is left to the user: once the cellular call is idle, the hold button sends 0x21
        // with 0.
        screen.findViewById(R.id.bHold).performClick();
        assertArrayEquals(new byte[] {0x21, 0}, AppHost.command(host.router, 0x21));
        assertEquals("In call", title(screen));

        // The router releases the call. The app answers with 0x14 and logs the answered incoming
        // call with classification 3.
        host.router.release(0x64, false);
        assertNotNull(AppHost.command(host.router, 0x14));
        assertEquals(3, latestCall().getHistoryClassification());
    }

    @Test
    public void aCallTheNetworkReleasesWhileItIsBeingAnsweredShowsWhy() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity screen = callScreen(host);
        assertNotNull(AppHost.command(host.router, 0x15));
        // The far end drops out of the service area as the user answers.
        host.router.release(0x65, false);
        // The release is queued before the accept tap, so answering races the network's release.
        // The flow must still end in hangup with the matching reason text.
        screen.findViewById(R.id.bAccept).performClick();
        awaitFlow(screen, "hangup");
        assertEquals(host.app.getString(R.string.release_out_of_svc),
                ((TextView) screen.findViewById(R.id.tvReleaseReason)).getText().toString());
        AppHost.await(screen::isFinishing);
    }

    @Test
    public void aCallScreenResumedAgainWithTheScreenOffKeepsOneWakeLock() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        // With the screen reported off, the call screen takes a wake lock when it starts.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        host.router.incomingCall("09011112222");
        Intent[] started = new Intent[1];
        AppHost.await(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        ActivityController<PhoneActivity> screen = Robolectric.buildActivity(PhoneActivity.class, started[0]).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A pause and a second resume take a new lock. The first must have been released, so at
        // most one lock is held at a time.
        screen.pause().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(first.isHeld());
    }

    @Test
    public void unansweredCallGoesToVoicemailWhichRecordsTheMessage() throws Exception {
        AppHost host = new AppHost();
        // Automatic voicemail with a response time setting of 1, so the app answers by itself
        // (command 0x12) and moves from greeting playback to recording.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("auto_voicemail", true).putInt("responsetime_setting", 1).commit();
        host.connect();
        host.router.incomingCall("09011112222");
        PhoneActivity screen = callScreen(host);
        assertNotNull(AppHost.command(host.router, 0x12));
        awaitFlow(screen, "vm_play");
        assertEquals("Playing the voicemail greeting", title(screen));

        awaitFlow(screen, "vm_record");
        assertEquals("Recording a voicemail message", title(screen));
        // Starting the recording sends 0x23 with 1, and ending it sends 0x23 with 0.
        assertArrayEquals(new byte[] {0x23, 1}, AppHost.command(host.router, 0x23));
        // Over a second of recording, so the logged time reaches 1 and the file holds data.
        pause(1100);
        host.router.release(0x64, false);
        assertArrayEquals(new byte[] {0x23, 0}, AppHost.command(host.router, 0x23));
        // The caller's release is answered once.
        assertNotNull(AppHost.command(host.router, 0x14));
        AppHost.await(screen::isFinishing);
        // A second 0x14 within 300 ms would mean the caller's release was answered twice.
        assertNull(poll(host, 0x14, 300));

        CallLogEntry row = latestCall();
        assertEquals(6, row.getHistoryClassification());
        assertTrue(row.getConferenceTime() >= 1);
        CallRecord message = (CallRecord) RecordingDao.getInstance().getAll().get(0);
        // The message shares its id with the call log row, which links the recording to its call.
        assertEquals(row.getId(), message.getId());
        assertEquals("09011112222", message.getTelNo());
        // The same 6444-byte floor as for call memos.
        assertTrue(new File(host.app.getFilesDir(), message.getFilePath()).length() > 44 + 320 * 20);
    }

    @Test
    public void missedCallsFromTheRouterReachTheCallLogAndANotification() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        // Missed calls count from the app's first start on.
        Date when = new Date(System.currentTimeMillis() + 60000);
        // The router reports each missed call as a number followed by its time in yy-MM-dd
        // HH:mm:ss.
        host.router.missedCalls(new String[] {"09011112222", new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(when)});
        AppHost.await(() -> !CallLogDao.getInstance().getAllHistory().isEmpty());

        CallLogEntry row = latestCall();
        assertEquals("09011112222", row.getCgNumber());
        assertEquals(4, row.getHistoryClassification());
        // The log keeps the time with a four-digit year and a dot between date and time; for
        // example, 25-01-02 10:00:00 is stored as 2025-01-02.10:00:00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss").format(when), row.getCallDate());
        // The missed-call notification is posted under id 120.
        Notification missed = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(120);
        assertEquals("Missed PHS call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("09011112222", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("-", ""));
    }
}
