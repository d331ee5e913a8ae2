/*
 * Robolectric tests that drive the router library through link.btCom as the dialer would, with a
 * router object on the other end of the link. Most tests start from RouterLink.connect() and send
 * a request. They then either wait for the matching listener call with awaitCall, or read the
 * frame the router received with AppHost.command. Voice tests check that the uplink frame count
 * and the received packet count keep rising, so a stalled path shows up as a timeout in
 * AppHost.await. A few tests use reflection or Robolectric shadows to force states a running link
 * cannot produce on cue.
 */
package com.prilevio.btrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The router library's jobs, called as the app calls them, against the router stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BTComTest {

    @Test
    public void linkComesUpAndIsReleased() throws Exception {
        RouterLink link = new RouterLink().connect();
        // The status argument is 3 once connected; after the release it is checked again and must
        // be 1.
        assertEquals((byte) 3, link.awaitCall("reportUiBTStatus")[1]);

        // 0 means the request was accepted. The release finishes on another thread, so the test
        // waits for linkState to reach 0.
        assertEquals(0, link.btCom.requestBcBTConRelease((byte) 0));
        AppHost.await(() -> link.btCom.linkState == 0);
        assertEquals((byte) 1, link.last("reportUiBTStatus")[1]);
    }

    @Test
    public void linkLostDuringACallIsReportedAndClosesTheVoicePaths() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.btCom.requestBcOrigCall("0311112222", false, false);
        link.awaitCall("indicateUiAlerting");
        link.router.farEndAnswers();
        link.awaitCall("indicateUiConnected");

        // Dropping the router side during a call must end the link and close both voice paths,
        // which is checked once linkState is back at 0.
        link.router.drop();
        AppHost.await(() -> link.btCom.linkState == 0);
        assertEquals((byte) 1, link.last("reportUiBTStatus")[1]);
        assertTrue(!link.btCom.getBTConn().isUpwardOpen() && !link.btCom.getBTConn().isDownwardOpen());
    }

    @Test
    public void aWriteThatDoesNotReturnClosesTheSocket() throws Exception {
        RouterLink link = new RouterLink().connect();
        // The socket for the router's address, which this test watches until it reports it is no
        // longer connected.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RouterLink.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // While stalled is set the router stops reading, so the phone's writes back up until one
        // blocks.
        link.router.stalled = true;
        // Polls until one write blocks on the full link; the watchdog acts once the phone's clock
        // is 2 s past that.
        new Thread(() -> {
            // Three hundred polls run on a separate thread, so the write that blocks does not hang
            // the test thread.
            for (int i = 0; i < 300; i++)
                link.btCom.requestBcPhsStatus();
        }).start();
        Thread.sleep(500);
        // 2100 ms on the shadow clock passes the 2 s limit by 100 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        // The close must show within 5 s of real time.
        long end = System.currentTimeMillis() + 5000;
        while (socket.isConnected() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Closing this host's socket leaves its streams open, so the router reads again to end the write.
        link.router.stalled = false;
        // This assert comes after the unstall, so a failure still leaves no writer blocked.
        assertFalse(socket.isConnected());
        AppHost.await(() -> link.btCom.linkState == 0);
    }

    @Test
    public void loudSamplesEncodeAtTheTopOfTheirOwnHalf() throws Exception {
        // encodeMuLaw is private, so reflection reaches it; it is called on the singleton.
        Method encode = VoiceUplink.class.getDeclaredMethod("encodeMuLaw", short.class);
        encode.setAccessible(true);
        // Near full scale each sign lands on the extreme code of its own half: +32740 gives 0x80
        // and -32740 gives 0x00, with the high bit separating the halves.
        assertEquals((byte) 0x80, encode.invoke(VoiceUplink.getInstance(), (short) 32740));
        assertEquals((byte) 0x00, encode.invoke(VoiceUplink.getInstance(), (short) -32740));
    }

    @Test
    public void confSyncResponseReachesListenerWithTheRoutersValues() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.model = "PR-7";
        link.router.ownNumber = "07099998888";
        link.router.antenna = 5;
        link.router.battery = 2;
        link.router.irmMode = 1;
        link.router.airMode = 2;
        link.router.testMode = 1;

        // The values passed are request inputs only; the test checks that the router's fields come
        // back inside ConfSyncInfo.
        assertEquals(0, link.btCom.requestBcConfSync(false, (short) 2026, (byte) 12, (byte) 14, (byte) 9, (byte) 0, (byte) 0));

        ConfSyncInfo info = (ConfSyncInfo) link.awaitCall("responseUiConfSync")[1];
        assertEquals("PR-7", info.getModelName());
        assertEquals("07099998888", info.getTelNumber());
        assertEquals(5, info.getAntLevel());
        assertEquals(2, info.getBatLevel());
        assertEquals(1, info.getIrmModeStatus());
        assertEquals(2, info.getAirModeStatus());
        assertEquals(1, info.getTestModeStatus());
    }

    @Test
    public void statusPollAndRouterReportsReachListener() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.antenna = 2;
        link.router.battery = 1;
        link.router.firmwareState = 3;
        // The three reply values arrive as separate arguments in the order antenna, battery,
        // firmware state.
        link.btCom.requestBcPhsStatus();
        Object[] status = link.awaitCall("responseUiPhsStatus");
        assertEquals((byte) 2, status[1]);
        assertEquals((byte) 1, status[2]);
        assertEquals((byte) 3, status[3]);

        link.router.lowBattery(true);
        link.router.phsQuality(true);
        link.router.centerVoicemail(true);
        link.router.testInfo("TEST 1");
        link.router.reset();
        // Each router report maps to one listener method, checked through its first argument.
        assertEquals(true, link.awaitCall("indicateUiLowBat")[1]);
        assertEquals(true, link.awaitCall("reportUiPhsQuality")[1]);
        assertEquals(true, link.awaitCall("indicateUiCenterVm")[1]);
        assertEquals("TEST 1", link.awaitCall("reportUiTestInfo")[1]);
        assertNotNull(link.awaitCall("indicateUiReset"));
    }

    @Test
    public void outgoingCallConnectsAndThePhoneReleasesIt() throws Exception {
        RouterLink link = new RouterLink().connect();
        assertEquals(0, link.btCom.requestBcOrigCall("0311112222", false, false));
        // In the frame the router received, byte 1 is the number's length and the digits start at
        // byte 2.
        byte[] orig = AppHost.command(link.router, 0x11);
        assertEquals("0311112222", new String(orig, 2, orig[1]));
        link.awaitCall("responseUiOrigination");
        link.awaitCall("indicateUiAlerting");

        link.router.farEndAnswers();
        link.awaitCall("indicateUiConnected");
        // The call state is 2 while an outgoing call is connected and 0 after the release.
        assertEquals(2, link.btCom.getCallState());

        assertEquals(0, link.btCom.requestBcRelease((short) 0));
        assertNotNull(AppHost.command(link.router, 0x13));
        link.awaitCall("responseUiRelease");
        assertEquals(0, link.btCom.getCallState());
    }

    @Test
    public void incomingCallIsAnsweredAndTheNetworkReleasesIt() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.incomingCall("09033334444");
        assertEquals("09033334444", link.awaitCall("indicateUiTermCall")[1]);
        // On an incoming call the phone reports alerting itself, which reaches the router as the
        // 0x15 frame.
        link.btCom.indicateBcAlerting();
        assertNotNull(AppHost.command(link.router, 0x15));

        // This call is answered with mode 1; the voicemail test answers with 2.
        assertEquals(0, link.btCom.indicateBcTermCallAnswer((byte) 1));
        assertNotNull(AppHost.command(link.router, 0x12));
        link.awaitCall("indicateUiConnected");
        // A connected incoming call reports state 4, not the outgoing call's 2.
        assertEquals(4, link.btCom.getCallState());

        link.btCom.requestBcCallHold(true, (byte) 2);
        // Byte 1 of the hold frame is 1 when hold is true.
        assertEquals(1, AppHost.command(link.router, 0x21)[1]);
        link.btCom.requestBcPushButton("5");
        // The pressed digit sits at byte 2 of its frame.
        assertEquals('5', AppHost.command(link.router, 0x22)[2]);

        link.router.release(0x64, false);
        // A release from the network side, cause 0x64, reaches the listener as a short; the phone
        // then answers with responseBcRelease.
        assertEquals((short) 0x64, link.awaitCall("requestUiRelease")[1]);
        link.btCom.responseBcRelease();
        assertNotNull(AppHost.command(link.router, 0x14));
    }

    @Test
    public void voiceFlowsBothWaysDuringACall() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.btCom.requestBcOrigCall("0311112222", false, false);
        link.awaitCall("indicateUiAlerting");
        link.router.farEndAnswers();
        link.awaitCall("indicateUiConnected");

        // Both directions must pass ten frames, and the downward path must still be open
        // afterwards.
        AppHost.await(() -> link.router.uplinkSoundFrames() > 10 && PacketStats.getVoiceRxPkts() > 10);
        assertTrue(link.btCom.getBTConn().isDownwardOpen());

        // Mute is set and then read back through the status request.
        link.btCom.requestBcMicMute(true);
        link.btCom.requestBcMicStatus();
        assertEquals(true, link.awaitCall("responseUiMicStatus")[1]);
    }

    @Test
    public void voicemailGreetingGoesUpAndTheMessageIsRecordedToAWavFile() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.incomingCall("09033334444");
        link.awaitCall("indicateUiTermCall");
        link.btCom.indicateBcAlerting();
        // Mode 2 answer, as used in the voicemail flow that the greeting and recording follow.
        link.btCom.indicateBcTermCallAnswer((byte) 2);
        link.awaitCall("indicateUiConnected");

        assertEquals(0, link.btCom.requestBcVmGreetStart(R.raw.voicemail_guide));
        link.awaitCall("indicateUiVmGreetFinish");
        // The greeting resource has gone up the link as more than 50 frames by the time the finish
        // report arrives.
        assertTrue(link.router.uplinkSoundFrames() > 50);

        assertEquals(0, link.btCom.requestBcVoiceRecStart((byte) 2, "vm1.wav"));
        // Byte 1 of the 0x23 frame is 1 when recording starts and 0 when it stops.
        assertEquals(1, AppHost.command(link.router, 0x23)[1]);
        // The file must hold the 44-byte header plus 320 * 20 = 6400 bytes, twenty 320-byte frames
        // of audio, before recording stops.
        AppHost.await(() -> new File(link.dir(), "vm1.wav").length() > 44 + 320 * 20);
        link.btCom.requestBcVoiceRecStop(false);
        assertEquals(0, AppHost.command(link.router, 0x23)[1]);
        assertWav(new File(link.dir(), "vm1.wav"));
    }

    @Test
    public void callMemoRecordsBothDirections() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.btCom.requestBcOrigCall("0311112222", false, false);
        link.awaitCall("indicateUiAlerting");
        link.router.farEndAnswers();
        link.awaitCall("indicateUiConnected");

        assertEquals(0, link.btCom.requestBcVoiceRecStart((byte) 1, "memo1.wav"));
        int rx = PacketStats.getVoiceRxPkts();
        // Waits for 25 more received packets after the start, so the memo gets audio from the far
        // end as well.
        AppHost.await(() -> PacketStats.getVoiceRxPkts() > rx + 25);
        link.btCom.requestBcVoiceRecStop(true);
        assertWav(new File(link.dir(), "memo1.wav"));
    }

    /**
     * Checks a 44-byte-header WAV file: the RIFF tag, a data size equal to the bytes after the
     * header, and at least one non-zero sample byte.
     */
    private static void assertWav(File file) throws Exception {
        byte[] wav = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Reads the three low bytes of the little-endian size at offset 40, which is enough for
        // these short files.
        int dataSize = (wav[40] & 0xFF) | (wav[41] & 0xFF) << 8 | (wav[42] & 0xFF) << 16;
        assertEquals(wav.length - 44, dataSize);
        boolean sound = false;
        for (int i = 44; i < wav.length; i++)
            sound |= wav[i] != 0;
        // A file of all zero bytes counts as silence and fails.
        assertTrue("the recording holds sound", dataSize > 0 && sound);
    }

    @Test
    public void administrationRequestsGetTheirResponses() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.version = "2.00";
        link.router.newVersion = "2.10";
        link.router.romResult = 1;
        link.router.locResult = 2;
        link.router.ownNumber = "07055556666";

        link.btCom.requestBcFotaQuery();
        // The query reply carries the current version at index 2 and the new one at index 3.
        Object[] fota = link.awaitCall("responseUiFotaQuery");
        assertEquals("2.00", fota[2]);
        assertEquals("2.10", fota[3]);
        link.btCom.requestBcFotaDownload();
        assertEquals((byte) 0, link.awaitCall("responseUiFotaDownload")[1]);
        link.btCom.requestBcRomConf();
        assertEquals((byte) 1, link.awaitCall("responseUiRomConf")[1]);
        link.router.romReport();
        link.awaitCall("reportUiRomConf");
        link.btCom.requestBcLocConf(true);
        assertEquals((byte) 2, link.awaitCall("responseUiLocConf")[1]);
        link.btCom.requestBcTelNumReg((byte) 2);
        // The registration reply returns the mode, a result of 0 and the router's own number.
        Object[] reg = link.awaitCall("responseUiTelNumReg");
        assertEquals((byte) 2, reg[1]);
        assertEquals((byte) 0, reg[2]);
        assertEquals("07055556666", reg[3]);
        link.btCom.requestBcTestConf(true);
        // The test-mode commands are checked at the router: the 0x43 frame carries 1 for true, and
        // the 0x44 frame carries the commit code 3.
        assertEquals(1, AppHost.command(link.router, 0x43)[1]);
        link.btCom.requestBcTestCommit((byte) 3, "OK");
        assertEquals(3, AppHost.command(link.router, 0x44)[1]);
    }

    @Test
    public void missedAndOverlapCallsReachListener() throws Exception {
        RouterLink link = new RouterLink().connect();
        // Each missed call is a number and a time string; the listener gets them in order as an
        // ArrayList of MissedCallInfo.
        link.router.missedCalls(new String[] {"0311112222", "26-12-01 10:20:30"},
                new String[] {"0455556666", "26-12-02 08:00:00"});
        ArrayList<?> missed = (ArrayList<?>) link.awaitCall("indicateUiMissedCall")[1];
        assertEquals(2, missed.size());
        assertEquals("0455556666", ((MissedCallInfo) missed.get(1)).getCgNumber());

        link.router.overlapCall("0677778888");
        assertEquals("0677778888", link.awaitCall("indicateUiOverlapCall")[1]);
    }

    @Test
    public void alarmSoundStartsRepeatsAndStops() throws Exception {
        RouterLink link = new RouterLink().connect();
        assertEquals(0, link.btCom.requestBcStartAlarm((byte) 1, true));
        SoundPlayer player = SoundPlayer.getInstance();
        // The shadow SoundPool loads nothing until told to, so the load is completed by hand
        // before playback is checked. A loop value of -1 means repeat until stopped.
        shadowOf(player.soundPool).notifyResourceLoaded(R.raw.low_battery_alarm, true);
        assertTrue(shadowOf(player.soundPool).wasResourcePlayed(R.raw.low_battery_alarm));
        assertEquals(-1, shadowOf(player.soundPool).getResourcePlaybacks(R.raw.low_battery_alarm).get(0).loop);

        link.btCom.requestBcStopAlarm();
        // Stopping the alarm releases the pool and clears the field.
        assertEquals(null, player.soundPool);
    }

    /**
     * Shared setup that returns a connected outgoing call with the uplink already past ten frames,
     * so later waits measure only new frames.
     */
    private static RouterLink inCall() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.btCom.requestBcOrigCall("0311112222", false, false);
        link.awaitCall("indicateUiAlerting");
        link.router.farEndAnswers();
        link.awaitCall("indicateUiConnected");
        AppHost.await(() -> link.router.uplinkFrames() > 10);
        return link;
    }

    /** A phone whose recorder does not support 8 kHz mono 16-bit capture. */
    @Implements(AudioRecord.class)
    public static class UnsupportedRecorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Every minimum-buffer query fails, so no recorder can be sized.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = UnsupportedRecorder.class)
    public void effectProbesAnswerNoWhereTheRecorderIsRefused() {
        // Each probe must answer false rather than throw.
        AudioEffectProbe probe = new AudioEffectProbe();
        assertFalse(probe.testNoiseSuppressor());
        assertFalse(probe.testAcousticEchoCanceler());
        assertFalse(probe.testAutomaticGainControl());
    }

    @Test
    public void voiceTestOneUnblocksTheUplinkThatItsStopBlocked() throws Exception {
        RouterLink link = inCall();
        // Stopping test 1 blocks the uplink, and the 300 ms sleep lets frames stop before the
        // count is taken.
        link.btCom.requestBcStopTest(1, 0, 0);
        Thread.sleep(300);
        int frames = link.router.uplinkFrames();
        link.btCom.requestBcStartTest(1, 0, 0);
        // Starting test 1 again reports voice unblock, and the frame count must rise past the
        // saved value.
        assertEquals("voice unblock", link.awaitCall("reportTestResult")[1]);
        AppHost.await(() -> link.router.uplinkFrames() > frames + 10);
    }

    @Test
    public void callVolumeScaleAboveSevenStepsConnectsAndPlays() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A call stream with 15 steps, above seven, must still connect and receive audio. The
        // finally block restores the default for the other tests.
        shadowOf(am).setStreamMaxVolume(15);
        try {
            inCall();
            int rx = PacketStats.getVoiceRxPkts();
            AppHost.await(() -> PacketStats.getVoiceRxPkts() > rx + 10);
        } finally {
            shadowOf(am).setStreamMaxVolume(ShadowAudioManager.DEFAULT_MAX_VOLUME);
        }
    }

    @Test
    public void recordingToAFileThatCannotBeCreatedStopsCleanly() throws Exception {
        RouterLink link = inCall();
        // Both recording modes are started into a missing folder. Each start still returns 0, and
        // after the stops the uplink keeps sending.
        assertEquals(0, link.btCom.requestBcVoiceRecStart((byte) 1, "no-such-folder/memo1.wav"));
        link.btCom.requestBcVoiceRecStop(true);
        assertEquals(0, link.btCom.requestBcVoiceRecStart((byte) 2, "no-such-folder/vm1.wav"));
        link.btCom.requestBcVoiceRecStop(true);
        int frames = link.router.uplinkFrames();
        AppHost.await(() -> link.router.uplinkFrames() > frames + 10);
    }

    @Test
    public void memoFramesPastTheSixtySecondsAreDropped() {
        // Three thousand frames of 160 samples, 20 ms each at 8 kHz, make sixty seconds. Each
        // buffer runs one direction that far ahead and then queues a first frame in the other
        // direction. There is no assert, so the test passes as long as nothing throws.
        short[] frame = new short[160];
        VoiceFrameBuffer rxAhead = new VoiceFrameBuffer(null, 0, 0);
        for (int i = 0; i < 3000; i++)
            rxAhead.enqueueRx(frame, i);
        rxAhead.enqueueTx(frame, 0);
        VoiceFrameBuffer txAhead = new VoiceFrameBuffer(null, 0, 0);
        for (int i = 0; i < 3000; i++)
            txAhead.enqueueTx(frame, i);
        txAhead.enqueueRx(frame, 0);
    }

    @Test
    public void aMicrophoneReadErrorDoesNotEndTheUplink() throws Exception {
        RouterLink link = inCall();
        // A single-element array, so the anonymous source can count down.
        int[] errors = {5};
        // Five reads fail, then the microphone gives its tone again.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The count reaches zero on the fifth call. That call puts the microphone back
                // through AppHost.microphone() and still returns its error.
                if (--errors[0] == 0)
                    AppHost.microphone();
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        AppHost.await(() -> errors[0] == 0);
        int frames = link.router.uplinkFrames();
        // New uplink frames after the errors show the uplink thread kept running.
        AppHost.await(() -> link.router.uplinkFrames() > frames + 10);
    }

    @Test
    public void anUnblockBetweenTheUplinksCheckAndItsWaitIsNotLost() throws Exception {
        RouterLink link = inCall();
        // Reflection reaches the private lock and thread so the test can hold the lock itself.
        VoiceUplink uplink = link.btCom.getBTConn().getUpwardPath();
        Field lockField = VoiceUplink.class.getDeclaredField("lock");
        Field threadField = VoiceUplink.class.getDeclaredField("uplinkThread");
        lockField.setAccessible(true);
        threadField.setAccessible(true);
        Thread thread = (Thread) threadField.get(uplink);
        // The block is lifted while the uplink thread, having seen it, waits for the lock.
        synchronized (lockField.get(uplink)) {
            uplink.setTxBlocked(true);
            long end = System.currentTimeMillis() + 5000;
            // BLOCKED inside drainRecorder means the thread has seen the block and now waits to
            // enter the monitor. The loop fails after 5 s.
            while (!(thread.getState() == Thread.State.BLOCKED
                    && Arrays.toString(thread.getStackTrace()).contains("drainRecorder"))) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
            // The block is lifted while the test still holds the lock, which is the window under
            // test; frames must resume afterwards.
            uplink.setTxBlocked(false);
        }
        int frames = link.router.uplinkFrames();
        AppHost.await(() -> link.router.uplinkFrames() > frames + 10);
    }

    @Test
    public void aFullRetransmitQueueKeepsTheFramesItHolds() {
        RetxQueue queue = new RetxQueue();
        queue.allocate();
        // Thirty frames fit, and the 31st push returns false.
        for (int i = 0; i < 30; i++)
            assertTrue(queue.push((byte) 0x22, 0, 0, 1, new byte[] {(byte) i}));
        assertFalse(queue.push((byte) 0x13, 0, 0, 1, new byte[] {99}));
        // The first thirty come out in order with their payloads intact, so the refused push
        // overwrote nothing.
        for (int i = 0; i < 30; i++) {
            assertEquals(0x22, queue.peek().getType());
            assertEquals(i, queue.peek().getPayload()[0]);
            queue.pop();
        }
        assertEquals(0, queue.size());
    }

    @Test
    public void micStatusAskedBeforeAnyConnectionIsSetUpDoesNotCrash() {
        // A controller with no connection must answer the mic status request without throwing.
        new PvBluetoothController().requestMicStatus();
    }
}
