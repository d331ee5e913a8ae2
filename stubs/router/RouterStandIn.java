/*
 * The voice this stub sends during a call is a fixed test tone, and the voice it receives from the
 * app is only counted, never carried to a far end as a router that handles a real call does.
 */
package router;

import com.prilevio.btrouter.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Bluetooth PHS router, a device that is not rebuilt here. It sits on the two
 * streams of one RFCOMM socket and speaks the router protocol as the library defines it: CMD and
 * VOC frames with the library's Crc16, layer-2 ACKs and a new sequence number for each of its own
 * frames. It answers the app's requests from its own settable state, streams voice at 50 frames a
 * second while a call has voice, and sends the router's own indications when its caller asks.
 */
public class RouterStandIn {
    public volatile String model = "PR-100";
    public volatile String version = "1.00";
    public volatile String newVersion = "1.01";
    public volatile String ownNumber = "07012345678";
    public volatile String airFailSeq = "";
    public volatile byte antenna = 4;
    public volatile byte battery = 3;
    /** Firmware state as the status poll reports it: 3 means a new firmware is ready. */
    public volatile byte firmwareState = 0;
    public volatile byte romStatus = 0;
    public volatile byte irmMode = 0;
    public volatile byte airMode = 0;
    public volatile byte testMode = 0;
    /** Result bytes of the administration requests (0 is success). */
    public volatile byte fotaResult = 0;
    public volatile byte romResult = 0;
    public volatile byte locResult = 0;
    public volatile byte telRegResult = 0;
    /** Whether the PHS status poll is answered. */
    public volatile boolean answersPolls = true;
    /** While set, the router reads nothing, so the app's writes back up until they block. */
    public volatile boolean stalled = false;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private final List<byte[]> received = new ArrayList<>();
    private volatile boolean running = true;
    private volatile boolean voice = false;
    private volatile int uplinkFrames = 0;
    private volatile int uplinkSoundFrames = 0;
    private int cmdSeq = 0;
    private int vocSeq = 0;
    private int lastSeq = -1;
    private int lastCode = -1;
    private boolean outgoingCall = false;

    public RouterStandIn(OutputStream toApp, InputStream fromApp) {
        this.toApp = toApp;
        this.fromApp = fromApp;
    }

    /** Opens the link from the router's side: version request first, then reading and writing. */
    public RouterStandIn start() {
        send(0x81, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        Thread reader = new Thread(this::readLoop, "router-rx");
        Thread writer = new Thread(this::writeLoop, "router-tx");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
        return this;
    }

    /** Drops the link from the router's side: the app reads the end of the stream. */
    public void drop() {
        running = false;
        try {
            toApp.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- the router's own indications ----

    public void incomingCall(String number) {
        voice = false;
        send(callInfo(0x94, number));
    }

    public void overlapCall(String number) {
        send(callInfo(0xB1, number));
    }

    /** The network releases the call; with progInd the announcement keeps the voice going. */
    public void release(int cause, boolean progInd) {
        voice = progInd;
        outgoingCall = false;
        send(0x95, cause, progInd ? 1 : 0);
    }

    /** The far end answers the outgoing call. */
    public void farEndAnswers() {
        if (outgoingCall) {
            outgoingCall = false;
            voice = true;
            send(0x93);
        }
    }

    /** Missed calls, each {number, "yy-MM-dd HH:mm:ss"}, in one part. */
    public void missedCalls(String[]... calls) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xB3);
        b.write(1);
        b.write(1);
        b.write(calls.length);
        for (String[] call : calls) {
            string(b, call[0]);
            string(b, "");
            string(b, "");
            b.write(0);
            String[] t = call[1].split("[- :]");
            int year = Integer.parseInt(t[0]);
            b.write(year >> 8);
            b.write(year);
            for (int i = 1; i < 6; i++)
                b.write(Integer.parseInt(t[i]));
        }
        send(b.toByteArray());
    }

    public void lowBattery(boolean low) {
        send(0xD8, low ? 1 : 0);
    }

    public void phsQuality(boolean poor) {
        send(0xDB, poor ? 1 : 0);
    }

    public void reset() {
        send(0xD5);
    }

    public void centerVoicemail(boolean present) {
        send(0xA1, present ? 1 : 0);
    }

    public void testInfo(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xD4);
        b.write(t.length >> 8);
        b.write(t.length);
        b.write(t, 0, t.length);
        send(b.toByteArray());
    }

    public void romReport() {
        send(0xD7);
    }

    // ---- what the router has seen ----

    /** Waits for the next app command with this code and returns its payload, or null. */
    public byte[] awaitCommand(int code, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    if ((received.get(i)[0] & 0xFF) == code)
                        return received.remove(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                received.wait(left);
            }
        }
    }

    /** VOC frames received from the app, and those of them that carried sound. */
    public int uplinkFrames() {
        return uplinkFrames;
    }

    public int uplinkSoundFrames() {
        return uplinkSoundFrames;
    }

    public boolean isStreamingVoice() {
        return voice;
    }

    // ---- protocol ----

    private void onCommand(byte[] p, int seq) {
        int code = p[0] & 0xFF;
        if (code == 0x7F)
            return;
        if (code == 0x41) {
            if (answersPolls)
                send(0xD1, antenna, battery, firmwareState);
            return;
        }
        send(0xFF, seq, code);
        if (seq == lastSeq && code == lastCode)
            return;
        lastSeq = seq;
        lastCode = code;
        synchronized (received) {
            received.add(p);
            received.notifyAll();
        }
        switch (code) {
        case 0x11:
            outgoingCall = true;
            send(0x91);
            send(0x92);
            break;
        case 0x12:
            voice = true;
            send(0x93);
            break;
        case 0x13:
            voice = false;
            outgoingCall = false;
            send(0x96);
            break;
        case 0x14:
            voice = false;
            break;
        case 0x31:
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0xC1);
            b.write(fotaResult);
            string(b, version);
            string(b, newVersion);
            b.write(firmwareState);
            send(b.toByteArray());
            break;
        case 0x32:
            send(0xC2, fotaResult);
            break;
        case 0x42:
            send(confSync());
            break;
        case 0x45:
            send(0xD6, romResult);
            break;
        case 0x46:
            b = new ByteArrayOutputStream();
            b.write(0xD9);
            b.write(telRegResult);
            b.write(p[1]);
            string(b, ownNumber);
            string(b, "");
            send(b.toByteArray());
            break;
        case 0x47:
            send(0xDA, locResult);
            break;
        default:
            break;
        }
    }

    private byte[] confSync() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xD3);
        b.write(romStatus);
        string(b, version);
        string(b, ownNumber);
        string(b, model);
        b.write(antenna);
        b.write(battery);
        b.write(firmwareState);
        b.write(irmMode);
        b.write(airMode);
        b.write(testMode);
        string(b, airFailSeq);
        return b.toByteArray();
    }

    private static byte[] callInfo(int code, String number) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(code);
        string(b, number);
        string(b, "");
        string(b, "");
        b.write(0);
        return b.toByteArray();
    }

    private static void string(ByteArrayOutputStream b, String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        b.write(t.length);
        b.write(t, 0, t.length);
    }

    private void send(int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++)
            p[i] = (byte) payload[i];
        send(p);
    }

    private synchronized void send(byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = 'C';
        f[1] = 'M';
        f[2] = 'D';
        f[3] = (byte) cmdSeq;
        cmdSeq = (cmdSeq + 1) & 0xFF;
        f[4] = (byte) (payload.length >> 8);
        f[5] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 6, payload.length);
        Crc16.appendCrc(f, 3, payload.length + 3);
        outbox.add(f);
    }

    /** One 20 ms frame of a 500 Hz square wave, as mu-law bytes. */
    private byte[] voiceFrame() {
        byte[] f = new byte[166];
        f[0] = 'V';
        f[1] = 'O';
        f[2] = 'C';
        f[3] = (byte) vocSeq;
        vocSeq = (vocSeq + 1) & 0xFF;
        for (int i = 0; i < 160; i++)
            f[4 + i] = (byte) ((i / 8) % 2 == 0 ? 0xAF : 0x2F);
        Crc16.appendCrc(f, 3, 161);
        return f;
    }

    private void writeLoop() {
        long next = System.currentTimeMillis();
        while (running) {
            try {
                byte[] f = outbox.poll(Math.max(1, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (f != null) {
                    toApp.write(f);
                } else {
                    next += 20;
                    if (voice)
                        toApp.write(voiceFrame());
                }
                toApp.flush();
                if (next < System.currentTimeMillis() - 200)
                    next = System.currentTimeMillis();
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // The app's reader is gone for now; the frame is lost, as on a real link.
                sleep();
            }
        }
    }

    private void readLoop() {
        byte[] buf = new byte[8192];
        int len = 0;
        while (running) {
            if (stalled) {
                sleep();
                continue;
            }
            int n;
            try {
                n = fromApp.read(buf, len, buf.length - len);
            } catch (IOException e) {
                // A writer thread of the app has ended; the link itself goes on.
                sleep();
                continue;
            }
            if (n < 0)
                return;
            len += n;
            int i = 0;
            while (i < len) {
                int used = frameAt(buf, i, len);
                if (used < 0)
                    break;
                i += used == 0 ? 1 : used;
            }
            System.arraycopy(buf, i, buf, 0, len - i);
            len -= i;
        }
    }

    /** Bytes taken by the frame at i: 0 for no valid frame there, -1 for one not yet complete. */
    private int frameAt(byte[] b, int i, int len) {
        if (len - i < 3)
            return -1;
        if (b[i] == 'V' && b[i + 1] == 'O' && b[i + 2] == 'C') {
            if (len - i < 166)
                return -1;
            if (!Crc16.isValid(b, i + 3, 163))
                return 0;
            uplinkFrames++;
            for (int k = 0; k < 160; k++) {
                if (b[i + 4 + k] != (byte) 0xFF) {
                    uplinkSoundFrames++;
                    break;
                }
            }
            return 166;
        }
        if (b[i] == 'C' && b[i + 1] == 'M' && b[i + 2] == 'D') {
            if (len - i < 6)
                return -1;
            int n = ((b[i + 4] & 0xFF) << 8) | (b[i + 5] & 0xFF);
            if (n > 1032)
                return 0;
            if (len - i < n + 8)
                return -1;
            if (!Crc16.isValid(b, i + 3, n + 5))
                return 0;
            byte[] p = new byte[n];
            System.arraycopy(b, i + 6, p, 0, n);
            // A command frame with no payload carries no code, so the router passes it over.
            if (n > 0)
                onCommand(p, b[i + 3] & 0xFF);
            return n + 8;
        }
        return 0;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
