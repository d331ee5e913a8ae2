/*
 * Keeps one shared RFCOMM link to the router and the audio paths that use it. connect claims the
 * link under the object lock, then a new thread creates and opens the socket and loops on reads,
 * handing each chunk to the receiver. write sends frames from any thread under a separate write
 * lock. Ownership is tied to linkThread: closeLink clears it, so a thread that finds it no longer
 * owns the link closes what it opened and exits without reporting. init must run before connect or
 * any audio call, because handler, receiver and context are dereferenced directly.
 */
package com.prilevio.btrouter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to the router and its two voice paths. Link state goes to the BTCom handler as
 * message 1 (2 connecting, 3 connected, 0 none). The socket is opened and read on one thread per
 * connection; every read is handed to the BtVoiceReceiver.
 */
public class BTConn {
    private static final String TAG = "BTComS_Pvp";
    /**
     * Serial Port Profile.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created eagerly, so getInstance never returns null; init supplies its collaborators later.
     */
    private static BTConn instance = new BTConn();

    private Context context = null;
    private PvBluetoothController controller = null;
    private Handler handler = null;
    private BtVoiceReceiver receiver = null;
    /**
     * true connects through a secure socket, false through an insecure one.
     */
    private boolean secure = true;
    /**
     * Read and written only under the object lock, through the synchronized getState and setState.
     */
    private int state = 0;
    /**
     * The socket of the current link; set by the link thread and taken by closeLink, both under
     * the object lock.
     */
    private BluetoothSocket socket = null;
    /**
     * Only touched under writeLock, so write sees either the stream of a connected link or null.
     */
    private OutputStream output = null;
    /**
     * The thread that owns the current link, or null; volatile because the read loop compares
     * against it outside any lock to notice it has been replaced.
     */
    private volatile Thread linkThread = null;
    /**
     * Serialises writes with each other and with closeLink clearing output; it is separate from
     * the object lock, so a blocked write does not hold up getState.
     */
    private final Object writeLock = new Object();
    private VoiceUplink upward = null;
    private AudioTrack downward = null;
    /**
     * -1 means nothing is saved; restoreVolume only applies a value of 0 or more.
     */
    private int savedRingVolume = -1;

    public static BTConn getInstance() {
        return instance;
    }

    /**
     * Only stores the references; calling it again replaces them for later calls but does not
     * touch a running link.
     */
    public void init(Context c, PvBluetoothController main, Handler h, BtVoiceReceiver r) {
        context = c;
        controller = main;
        handler = h;
        receiver = r;
    }

    public void setSecure(boolean secureSocket) {
        secure = secureSocket;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Reported beside each link state: 1 for a secure socket, 0 for an insecure one.
     */
    public byte getMode() {
        return (byte) (secure ? 1 : 0);
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Posted while the lock is held, so messages reach the handler in the order the state
        // changed; arg1 is the state, arg2 the mode.
        handler.obtainMessage(1, newState, getMode()).sendToTarget();
    }

    /**
     * Opens the socket on its own thread, which then reads it until the link ends. A link that is
     * already connecting or connected is kept: BTCom learns of it only when the state message has
     * run on the main thread, so a second request may come before then.
     */
    public void connect(final BluetoothDevice device) {
        synchronized (this) {
            // The check and the move to 2 share one lock, so two callers cannot both start a link.
            if (state != 0)
                return;
            setState(2);
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(device);
            }
        }, "BTConn Link Thread");
        // Assigned before start, so the new thread's first ownership check already finds itself.
        synchronized (this) {
            linkThread = t;
        }
        t.start();
    }

    /**
     * Body of the link thread: opens the socket, publishes its output stream, then reads until end
     * of stream, an error or loss of ownership, and finally hands the end to endLink. The input
     * stream stays local to this thread.
     */
    private void runLink(BluetoothDevice device) {
        BluetoothSocket s = null;
        InputStream in;
        try {
            // Either call may throw IOException or SecurityException, and both are handled below
            // like a failed connect.
            s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                // A reset or a newer link may have cleared or replaced linkThread while the socket
                // was being created; this socket is then closed here and the thread ends silently,
                // since closeLink never sees it.
                if (linkThread != Thread.currentThread()) {
                    close(s);
                    return;
                }
                socket = s;
            }
            // Blocks until connected or failed; closeLink closing the socket from another thread
            // makes it throw, which ends this thread through the catch.
            s.connect();
            in = s.getInputStream();
            synchronized (writeLock) {
                // Published only if this thread still owns the link, so a reset during connect
                // leaves output null and later writes are dropped.
                if (linkThread == Thread.currentThread())
                    output = s.getOutputStream();
            }
        } catch (IOException | SecurityException e) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "connect failed", e);
            // s is still null if socket creation threw; close ignores null.
            close(s);
            endLink();
            return;
        }
        // The same array is reused by every read, so only its first n bytes are valid for each
        // onVoiceData call, at most 1024.
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int n = in.read(buffer);
                // End of stream, or another thread having taken or cleared the link, stops the
                // loop; zero-length reads are skipped.
                if (n < 0 || linkThread != Thread.currentThread())
                    break;
                if (n > 0)
                    receiver.onVoiceData(buffer, n, SystemClock.elapsedRealtime());
            }
        } catch (IOException e) {
            // Closing the socket from closeLink also surfaces here as an IOException, not only a
            // real link failure.
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "link read ended: " + e.getMessage());
        }
        endLink();
    }

    /**
     * Reports the end of the link, unless another connect or a reset has already taken it over.
     */
    private void endLink() {
        synchronized (this) {
            // When closeLink has already cleared the owner, the reset that cleared it posts state
            // 0 itself, so nothing is repeated here.
            if (linkThread != Thread.currentThread())
                return;
        }
        // The owning thread ends its link by the same full teardown a caller uses, so the voice
        // paths close too.
        resetConnections();
    }

    private static void close(BluetoothSocket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR))
                Log.e(TAG, "socket close failed", e);
        }
    }

    /**
     * Detaches socket and owner under the object lock, which is how the link thread learns it has
     * lost the link, then closes the socket outside that lock.
     */
    private void closeLink() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
            socket = null;
            linkThread = null;
        }
        // Closed before the write lock is taken: closing is what ends a write that does not return.
        close(s);
        // Clearing output last makes every later write return at once.
        synchronized (writeLock) {
            output = null;
        }
    }

    /**
     * Closes both voice paths and the socket, and reports the link as down.
     */
    public void resetConnections() {
        // Order: uplink, then downlink, which returns audio to normal mode, then the socket; state
        // 0 is posted last, after everything is down.
        if (isUpwardOpen())
            closeUpwardPath();
        if (isDownwardOpen())
            closeDownwardPath();
        closeLink();
        setState(0);
    }

    /**
     * Writes one whole frame. Command and voice frames come from several threads, so writes never
     * interleave.
     */
    public void write(byte[] buffer, int length) {
        synchronized (writeLock) {
            // A null output, before connect finishes or after a reset, drops the frame silently.
            if (output == null)
                return;
            try {
                // Writes length bytes from offset 0; errors are logged and swallowed, and the
                // writer never ends the link itself.
                output.write(buffer, 0, length);
                output.flush();
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR))
                    Log.e(TAG, "write failed", e);
            }
        }
    }

    public BtVoiceReceiver getDataListener() {
        return receiver;
    }

    public PvBluetoothController getConfigSource() {
        return controller;
    }

    public VoiceUplink getUpwardPath() {
        return upward;
    }

    public boolean isUpwardOpen() {
        return upward != null;
    }

    /**
     * A previous uplink stops on its own thread, after flushing its recorder for up to ten rounds,
     * and sets the uplink-stopped flag once the recorder is released. The path is re-armed only
     * after that, waiting up to 4.5 s.
     */
    public void openUpwardPath() {
        // 150 tries of 30 ms make the 4.5 s limit; an interrupt stops the wait early, and either
        // way the uplink is started.
        for (int cnt = 0; cnt < 150 && !controller.isUplinkStopped(); cnt++) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The shared VoiceUplink is re-initialised on every open, started, and only then published
        // as upward.
        VoiceUplink u = VoiceUplink.getInstance();
        u.init(context, this);
        u.startUpwardProcess();
        upward = u;
    }

    public void closeUpwardPath() {
        if (upward != null)
            upward.stopUpwardProcess();
        // upward is cleared at once, so isUpwardOpen turns false right away; the next
        // openUpwardPath is what waits for the stop to finish.
        upward = null;
    }

    public AudioTrack getDownwardTrack() {
        return downward;
    }

    public boolean isDownwardOpen() {
        return downward != null;
    }

    /**
     * Plays the router's voice: 8 kHz mono 16-bit, ten 20 ms frames of buffer at least.
     */
    public void openDownwardPath() {
        // At 8000 samples per second, 16-bit mono, 20 ms is 160 samples or 320 bytes, so 3200
        // bytes is ten frames; the larger of that and the platform minimum is used.
        int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        // Communication mode is set before the track is handed to the receiver.
        setCallMode();
        downward = track;
        receiver.setAudioTrack(track, size);
    }

    public void closeDownwardPath() {
        if (downward == null)
            return;
        // The receiver is detached first, so it stops using the track before the reference is
        // dropped.
        receiver.setAudioTrack(null, 0);
        downward = null;
        // Undoes setCallMode.
        audioManager().setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Clears what a previous call may have left, before an incoming call opens its paths.
     */
    public void initUpLink() {
        if (isUpwardOpen())
            closeUpwardPath();
    }

    public void initDownLink() {
        if (isDownwardOpen())
            closeDownwardPath();
        // Also clears the receiver's skipping flag for the next call.
        receiver.setSkipping(false);
    }

    public void initAlarm() {
        controller.stopAlarm();
    }

    /**
     * The uplink starts blocked; this lets it send.
     */
    public void unmute() {
        if (upward != null)
            upward.setTxBlocked(false);
    }

    /**
     * A version request from the router starts the handshake again; only a matching version
     * makes the link connected.
     */
    public void onVersionReq() {
        // Only a connected link falls back to 2; a request while already connecting posts no extra
        // message.
        if (getState() == 3)
            setState(2);
    }

    public void onVersionMatch() {
        setState(3);
    }

    /**
     * The voice greeting has finished.
     */
    public void notifyGreetingFinished() {
        handler.obtainMessage(4, 2, 0).sendToTarget();
    }

    public void setCallMode() {
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The ringer is kept silent from dialling until the call is released.
     */
    public void saveVolume() {
        // Calling it twice before restoreVolume overwrites the first saved value.
        savedRingVolume = audioManager().getStreamVolume(AudioManager.STREAM_RING);
    }

    public void setSilent() {
        // Flags 0: the change shows no UI and plays no sound.
        audioManager().setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    public void restoreVolume() {
        if (savedRingVolume >= 0)
            audioManager().setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
        // Reset even when nothing was saved, so a second restore does nothing.
        savedRingVolume = -1;
    }

    public void requestAudioFocus() {
        // With a null listener, focus changes are not reported back; the transient gain lasts
        // until abandonAudioFocus.
        audioManager().requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void abandonAudioFocus() {
        audioManager().abandonAudioFocus(null);
    }
}
