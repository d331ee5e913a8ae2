/*
 * Captures 8 kHz mono 16-bit audio from the phone's recorder on its own thread, encodes each
 * 160-sample frame as 8-bit mu-law and writes it to the router connection as a tagged, sequenced
 * packet. startUpwardProcess builds the recorder and its audio effects, starts recording with
 * reading blocked, and launches the thread that runs sendAudioLoop. The loop parks in
 * drainRecorder until setTxBlocked(false) releases it. While a voicemail greeting or call-hold
 * tone is active, the loop swaps the captured samples for frames from a raw resource, then applies
 * a gain chosen from those states and the silent flag before encoding. destroy clears both blocks
 * and stops the loop, and the loop thread then stops and releases the recorder itself; all of this
 * state lives in one shared instance.
 */
package com.prilevio.btrouter;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class deals with mobile-to-bluetooth audio transcoding (upward)
 */
public class VoiceUplink {
    /**
     * Created when the class loads and handed out by getInstance; init must run on it before
     * startUpwardProcess, because the loop and sendVocData use the router that init stores.
     */
    private static VoiceUplink instance = new VoiceUplink();

    /**
     * The bias of 33 means every biased magnitude is at least 0x21, so its top set bit is bit 5 or
     * higher and encodeMuLaw's exponent search never has to go below 5.
     */
    private static short muLawBias = 0x21;
    /**
     * Upper limit of 8191 on the biased magnitude, so that the highest bit encodeMuLaw tests is
     * bit 12, which its starting mask 0x1000 covers.
     */
    private static short clipLevel = 0x1fff;

    /**
     * Runs sendAudioLoop at urgent-audio priority; startUpwardProcess starts it and nothing here
     * joins it.
     */
    private Thread uplinkThread = null;
    /**
     * Counts frames that got past the read-block check, including those dropped while sending is
     * blocked; it only paces that blocked-send log to once per 50 frames, one second at 20 ms per
     * frame.
     */
    private int frameCount = 0;
    private boolean silent = false;
    private boolean vmGreetingActive = false;
    /**
     * Greeting resource bytes, loaded on the first successful startVMGreeting and reused after
     * that, whatever resource id later calls pass.
     */
    private byte[] vmGreetingData = null;
    /**
     * Byte position of the next 320-byte greeting frame; a start sets it to 44, so the first 44
     * bytes of the resource are never played.
     */
    private int vmGreetingOffset = 0;
    private boolean callHoldActive = false;
    /**
     * Call-hold resource bytes, cached after the first successful load in the same way as the
     * greeting.
     */
    private byte[] callHoldToneData = null;
    /**
     * Byte position of the next 320-byte call-hold frame; it restarts at 44 both on start and each
     * time the tone wraps around.
     */
    private int callHoldOffset = 0;
    /**
     * When set, each frame's samples are also queued to the config source's vmemo writer, unless
     * the debug bypass flag is on.
     */
    private boolean processingEnabled = false;
    /**
     * Set by destroy so that a drainRecorder woken only for shutdown skips its flush;
     * drainRecorder clears it again when it takes that path.
     */
    private boolean recordingSuspended = false;
    /**
     * While true, the loop thread waits on lock inside drainRecorder; it should only change
     * through setTxBlocked, which notifies the waiter.
     */
    private volatile boolean txBlocked = false;
    /**
     * While true, frames are still read, so the recorder keeps being emptied, but each one is
     * dropped before encoding.
     */
    private boolean txSendBlocked = false;
    /**
     * Cleared by destroy; the loop tests it at the top and again right after the blocking read, so
     * a frame read during shutdown is not sent.
     */
    private volatile boolean running = true;
    private float normalGain = 0.5f;
    private float greetingGain = 0.5f;
    /**
     * Monitor shared by setTxBlocked and drainRecorder so that the flag test and the wait cannot
     * miss a release.
     */
    private Object lock = new Object();

    private Context context = null;
    private BTConn router = null;
    private AudioRecord recorder = null;
    AcousticEchoCanceler acousticEchoCanceler = null;
    AutomaticGainControl automaticGainControl = null;
    NoiseSuppressor noiseSuppressor = null;

    /**
     * Values seen on the last logAudioState poll; only differences from them are logged, and
     * resetCallState restores these starting values when each loop run begins.
     */
    private int audioMode = AudioManager.MODE_INVALID;
    private boolean a2dpOn = false;
    private boolean scoAvailableOffCall = false;
    private boolean scoOn = false;
    private boolean micMuted = false;
    private boolean musicActive = false;
    private boolean speakerphoneOn = false;

    private int gainSampleCount = 0;
    /**
     * Peak levels collected once per frame while gain logging is on. The normal path averages them
     * and resets the count every 250 packets; once 1000 are held, collection pauses until that
     * reset.
     */
    private int[] gainSamples = new int[1000];

    /**
     * Encodes one 16-bit sample as a sign bit, a 3-bit exponent and a 4-bit mantissa, all
     * inverted. Example: pcm 1000 gives a biased value of 1033 (0x409); the search stops at
     * exponent 10, the mantissa is (0x409 >> 6) & 0xf = 0, so the result is ~0x50 = 0xAF. A silent
     * input of 0 encodes to 0xFF.
     */
    private byte encodeMuLaw(short pcm) {
        byte exp = 12;
        short expMask = 0x1000;
        byte mantissa;
        boolean bNeg = false;
        int sample = pcm;

        // The magnitude is taken in int, so -32768 becomes 32768 without overflowing and is then
        // clipped like any other large value.
        if (sample < 0) {
            sample = -sample;
            bNeg = true;
        }

        // The bias is added before clipping, in int so that no magnitude wraps, and the 0x1fff
        // limit applies to the biased value.
        sample += muLawBias;
        if (sample > clipLevel)
            sample = clipLevel;

        // Lowers the mask and the exponent together until the mask meets the highest set bit of
        // the biased value; the exponent ends between 5 and 12.
        while ((sample & expMask) != expMask && exp >= 5) {
            expMask >>= 1;
            exp--;
        }

        // Takes the four bits just below that leading bit. For a clipped 0x1fff the exponent is
        // 12, the shift is 8 and the mantissa is 0xf.
        mantissa = (byte) ((sample >> (exp - 4)) & 0x0f);

        // The exponent is stored minus 5, so it fits 0 to 7 in bits 4 to 6; the sign goes in bit 7
        // and the whole byte is inverted.
        return (byte) ~((bNeg ? 0x80 : 0) | ((exp - 5) << 4) | mantissa);
    }

    /**
     * Builds an AudioRecord using the configured audio source and the smallest buffer the platform
     * reports for the format. It returns null when the size query gives an error code, when the
     * recorder does not reach STATE_INITIALIZED, or when construction throws, so the caller must
     * check for null.
     */
    private AudioRecord createRecorder(int sampleRate, short channelConfig, short audioFormat) {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                int audioSource = router.getConfigSource().getBtCom().getAudioSource();
                AudioRecord recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                        String channelDesc = channelConfig == AudioFormat.CHANNEL_IN_MONO ? "mono" : "stereo";
                        String bitDesc = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? "8" : "16";
                        Log.d("BTComS_Pvp", "rate=" + sampleRate + ", bit=" + bitDesc + ", ch=" + channelDesc);
                        if (audioSource == MediaRecorder.AudioSource.MIC)
                            Log.d("BTComS_Pvp", "audio_source=MIC");
                        else if (audioSource == MediaRecorder.AudioSource.VOICE_CALL)
                            Log.d("BTComS_Pvp", "audio_source=VOICE_CALL");
                        else if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                            Log.d("BTComS_Pvp", "audio_source=VOICE_COMMUNICATION");
                        else
                            Log.d("BTComS_Pvp", "audio_source=" + audioSource);
                    }
                    return recorder;
                }
                // A recorder that failed to initialize is released here, so the native resources
                // behind it are not held until garbage collection.
                recorder.release();
            }
        } catch (Exception e) {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
                String msg = sampleRate + " " + channelConfig + " " + audioFormat + "failed";
                Log.e("BTComS_Pvp", msg, e);
            }
        }
        return null;
    }

    public static VoiceUplink getInstance() {
        return instance;
    }

    /**
     * For each of echo cancelling, gain control and noise suppression, creates the effect on the
     * recorder's audio session only if the config reports it available, then switches it on or off
     * to match the config's use setting. create may return null, in which case that effect stays
     * unset and is only logged.
     */
    private void enableAudioEffects(AudioRecord recorder) {
        //AEC (Acoustic Echo Canceler)
        if (router.getConfigSource().getBtCom().aecAvailable()) {
            acousticEchoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if (acousticEchoCanceler != null) {
                if (router.getConfigSource().getBtCom().useAec()) {
                    if (!acousticEchoCanceler.getEnabled()) {
                        acousticEchoCanceler.setEnabled(true);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AcousticEchoCanceler : Activated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AcousticEchoCanceler : Already Activated");
                    }
                } else {
                    if (acousticEchoCanceler.getEnabled()) {
                        acousticEchoCanceler.setEnabled(false);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AcousticEchoCanceler : Deactivated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AcousticEchoCanceler : Already Deactivated");
                    }
                }
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AcousticEchoCanceler : Not Activated");
            }
        }

        //AGC (Automatic Gain Control)
        if (router.getConfigSource().getBtCom().agcAvailable()) {
            automaticGainControl = AutomaticGainControl.create(recorder.getAudioSessionId());
            if (automaticGainControl != null) {
                if (router.getConfigSource().getBtCom().useAgc()) {
                    if (!automaticGainControl.getEnabled()) {
                        automaticGainControl.setEnabled(true);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AutomaticGainControl : Activated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AutomaticGainControl : Already Activated");
                    }
                } else {
                    if (automaticGainControl.getEnabled()) {
                        automaticGainControl.setEnabled(false);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AutomaticGainControl : Deactivated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AutomaticGainControl : Already Deactivated");
                    }
                }
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "AutomaticGainControl : Not Activated");
            }
        }

        //NS (Noise Suppressor)
        if (router.getConfigSource().getBtCom().nsAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
            if (noiseSuppressor != null) {
                if (router.getConfigSource().getBtCom().useNs()) {
                    if (!noiseSuppressor.getEnabled()) {
                        noiseSuppressor.setEnabled(true);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "NoiseSuppressor : Activated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "NoiseSuppressor : Already Activated");
                    }
                } else {
                    if (noiseSuppressor.getEnabled()) {
                        noiseSuppressor.setEnabled(false);
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "NoiseSuppressor : Deactivated");
                    } else {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "NoiseSuppressor : Already Deactivated");
                    }
                }
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) Log.d("BTComS_Pvp", "NoiseSuppressor : Not Activated");
            }
        }
    }

    /**
     * Disables and releases each effect created by enableAudioEffects and clears its field, so it
     * can run after enableAudioEffects has created none of them. It should run before the recorder
     * is released, because the effects are tied to the recorder's audio session.
     */
    private void disableAudioEffects(AudioRecord recorder) {
        //AEC (Acoustic Echo Canceler)
        if (router.getConfigSource().getBtCom().aecAvailable()) {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.setEnabled(false);
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "AcousticEchoCanceler : Deactivated");
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "AcousticEchoCanceler : Already Deactivated");
            }
        }
        //AGC (Automatic Gain Control)
        if (router.getConfigSource().getBtCom().agcAvailable()) {
            if (automaticGainControl != null) {
                automaticGainControl.setEnabled(false);
                automaticGainControl.release();
                automaticGainControl = null;
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "AutomaticGainControl : Deactivated");
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "AutomaticGainControl : Already Deactivated");
            }
        }
        //NS (Noise Suppressor)
        if (router.getConfigSource().getBtCom().nsAvailable()) {
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(false);
                noiseSuppressor.release();
                noiseSuppressor = null;
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "NoiseSuppressor : Deactivated");
            } else {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "NoiseSuppressor : Already Deactivated");
            }
        }
    }

    private boolean isRecordingSuspended() {
        return recordingSuspended;
    }

    private float getNormalGain() {
        return normalGain;
    }

    private float getGreetingGain() {
        return greetingGain;
    }

    private boolean isProcessingEnabled() {
        return processingEnabled;
    }

    /**
     * Puts the cached audio state back to its starting values, so the first poll of a run logs the
     * current mode and any flag that is already true.
     */
    private void resetCallState() {
        audioMode = AudioManager.MODE_INVALID;
        a2dpOn = false;
        scoAvailableOffCall = false;
        scoOn = false;
        micMuted = false;
        musicActive = false;
        speakerphoneOn = false;
    }

    /**
     * Polls AudioManager once per frame, but only while debug logging is on, and logs each value
     * that differs from the cached copy before updating that copy.
     */
    private void logAudioState() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        boolean a2dp = am.isBluetoothA2dpOn();
        boolean offcall = am.isBluetoothScoAvailableOffCall();
        boolean sco = am.isBluetoothScoOn();
        boolean mic = am.isMicrophoneMute();
        boolean music = am.isMusicActive();
        boolean spkr = am.isSpeakerphoneOn();

        if (mode != audioMode) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "AM.MODE " + audioMode + " -> " + mode);
            audioMode = mode;
        }
        if (a2dp != a2dpOn) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "A2DP -> " + a2dp);
            a2dpOn = a2dp;
        }
        if (offcall != scoAvailableOffCall) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            Log.d("BTComS_Pvp", "SCO_OFF_CALL -> " + offcall);
            scoAvailableOffCall = offcall;
        }
        if (sco != scoOn) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "SCO -> " + sco);
            scoOn = sco;
        }
        if (mic != micMuted) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "MIC MUTE -> " + mic);
            micMuted = mic;
        }
        if (music != musicActive) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "MUSIC ACTIVE -> " + music);
            musicActive = music;
        }
        if (spkr != speakerphoneOn) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "SPEAKER -> " + spkr);
            speakerphoneOn = spkr;
        }
    }

    /**
     * Waits while reading is blocked, then voids audio data received from mobile's microphone
     * (for a limited number of rounds) so that stale audio data stored in the buffer gets flushed
     */
    private void drainRecorder() {
        // The flag is re-checked after every wakeup, so a notify that arrives while the flag is
        // still set just leads to another wait. The check and the wait hold the lock that
        // setTxBlocked takes to change the flag, so a release cannot fall between them.
        synchronized (lock) {
            while (isTxBlocked()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The flush runs only when the debug config enables it; otherwise reading resumes straight
        // after the wait.
        if (DbgConfig.isDrainEnabled()) {
            if (recorder != null) {
                int waitcount = 0;
                // A suspension set by destroy means this wakeup is for shutdown, so the flush is
                // skipped and the flag is cleared.
                if (!isRecordingSuspended()) {
                    waitcount = 10;
                    short shdata[] = new short[160];
                    while ((waitcount--) > 0) {
                        long start = SystemClock.elapsedRealtime();
                        // Each round reads 25 frames of 160 samples, which is 4000 samples or half
                        // a second of audio at 8 kHz, for at most 10 rounds.
                        for (int i = 0; i < 25; i++) {
                            if (recorder != null) {
                                recorder.read(shdata, 0, 160);
                            } else {
                                break;
                            }
                        }

                        long taken = SystemClock.elapsedRealtime() - start;
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "wait " + waitcount);
                        // A round taking over 350 ms means the reads had to wait for fresh audio
                        // rather than finding stored audio, so the flush stops there.
                        if (taken > 350) {
                            break;
                        }
                        SystemClock.sleep(50);
                    }
                } else {
                    setRecordingSuspended(false);
                }
            }
        }
    }

    /**
     * This is the main audio transcoding loop from mobile to bluetooth
     */
    final void sendAudioLoop() {
        // One frame is 160 samples, 20 ms at 8 kHz. Prompt frames are 320 bytes, the same 160
        // samples stored as little-endian 16-bit pairs, and the encoded frame is one byte per
        // sample.
        short audioBuffer[] = new short[160];
        byte outputBuffer[] = new byte[160];
        byte promptBytes[] = new byte[320];
        int readLength = 0, readErrorCount = 0;
        // Prompt samples are scaled to 5% before the gain step; for example, 20000 becomes 1000.
        float gainfactor = 0.05f;


        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "sendAudioDataToBT");
        }

        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            Log.d("BTComS_Pvp", "start upward");

        // Resetting the cached state makes the first poll of this run log the current values.
        resetCallState();
        while (running) {
            if (recorder != null) {
                // The read blocks until a frame is ready. If the recorder is null, readLength
                // keeps its value from the last pass.
                readLength = recorder.read(audioBuffer, 0, 160);
            }
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                logAudioState();
            // A stop that arrives during the blocking read ends the loop here, before the frame
            // just read is sent.
            if (running == false) {
                break;
            }
            // The frame just read is thrown away, and drainRecorder holds the thread until reading
            // is unblocked. startUpwardProcess sets this block, so the first pass of every run
            // waits here.
            if (isTxBlocked()) {
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "tx voc block (no read)");
                drainRecorder();
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", "tx voc restart");
                continue;
            }
            frameCount++;
            // The frame has already been read, so dropping it here keeps the recorder from filling
            // up while nothing is sent.
            if (isTxSendBlocked()) {
                if ((frameCount % 50) == 0) {
                    if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "tx voc block (no send)");
                }
                continue;
            }
            if (AudioRecord.ERROR_INVALID_OPERATION == readLength) {
                readErrorCount++;
                if (DbgConfig.voiceLog) {
                    if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                        Log.e("BTComS_Pvp", "voc read error "+readErrorCount);
                }
            }
            // A negative length is an error code: nothing was read, so no frame is sent.
            if (readLength < 0) {
                continue;
            }
            // The greeting takes priority over call hold. At 20 ms per frame, the 250-packet logs
            // appear about every 5 seconds.
            if (isVmGreetingActive()) {
                if (PacketStats.getVoiceTxPkts() % 250 == 0) {
                    if (DbgConfig.voiceLog || DbgConfig.statsLog) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "tx voc cnt: " + PacketStats.getVoiceTxPkts() + " vmgreet");
                    }
                }

                // When fewer than 320 bytes are left, the greeting ends, which also notifies the
                // router. The frame read from the microphone is then sent in its place, with the
                // normal or silent gain, since the greeting flag is now clear.
                if (vmGreetingOffset + 320 > vmGreetingData.length) {
                    stopVMGreeting();
                    if (DbgConfig.voiceLog) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "vmgreet finished");
                    }
                } else {
                    System.arraycopy(vmGreetingData, vmGreetingOffset, promptBytes, 0, 320);
                    vmGreetingOffset += 320;

                    int idx;
                    // Builds each sample from a low byte and a high byte; for example, 0x34 then
                    // 0x12 gives 0x1234 (4660), which scales to 233.
                    for (idx = 0; idx < 320; idx += 2) {
                        int msb = (promptBytes[idx + 1] & 0xFF) << 8;
                        int lsb = promptBytes[idx] & 0xFF;
                        audioBuffer[idx / 2] = (short) (msb | lsb);
                        audioBuffer[idx / 2] = (short) (audioBuffer[idx / 2] * gainfactor);
                    }
                }
            } else if (callHoldActive) {
                if (PacketStats.getVoiceTxPkts() % 250 == 0) {
                    if (DbgConfig.voiceLog || DbgConfig.statsLog) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "tx voc cnt: " + PacketStats.getVoiceTxPkts() + " callhold");
                    }
                }
                // The tone loops: once less than one full frame is left, playback restarts at byte
                // 44 instead of stopping.
                if (callHoldOffset + 320 > callHoldToneData.length) {
                    if (DbgConfig.voiceLog) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "CallHoldTone 1st frame idx:" + callHoldOffset + " vlen:" + 320 + " blen:" + callHoldToneData.length);
                    }
                    callHoldOffset = 44;
                    if (DbgConfig.voiceLog) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                            Log.d("BTComS_Pvp", "first frame");
                    }
                }
                System.arraycopy(callHoldToneData, callHoldOffset, promptBytes, 0, 320);
                callHoldOffset += 320;
                int idx;
                for (idx = 0; idx < 320; idx += 2) {
                    int msb = (promptBytes[idx + 1] & 0xFF) << 8;
                    int lsb = promptBytes[idx] & 0xFF;
                    audioBuffer[idx / 2] = (short) (msb | lsb);
                    audioBuffer[idx / 2] = (short) (audioBuffer[idx / 2] * gainfactor);
                }
            } else {
                // Unlike the prompt paths, the count of 0 is left out here, so no line is logged
                // before the first packet is sent.
                if (PacketStats.getVoiceTxPkts() != 0 && PacketStats.getVoiceTxPkts() % 250 == 0) {
                    if (DbgConfig.voiceLog || DbgConfig.statsLog) {
                        if (DbgConfig.gainLog) {
                            if (gainSampleCount != 0) {
                                int avgGain = 0;
                                for (int i = 0; i < gainSampleCount; i++) {
                                    avgGain += gainSamples[i];
                                }
                                // The average is taken by integer division over the levels
                                // collected since the last reset, and the buffer is then
                                // restarted.
                                avgGain /= gainSampleCount;
                                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                                    Log.d("BTComS_Pvp", "tx voc cnt: " + PacketStats.getVoiceTxPkts() + " gain: " + avgGain);
                                gainSampleCount = 0;
                            } else {
                                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                                    Log.d("BTComS_Pvp", "tx voc cnt: " + PacketStats.getVoiceTxPkts());
                            }
                        } else {
                            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                                Log.d("BTComS_Pvp", "tx voc cnt: " + PacketStats.getVoiceTxPkts());
                        }
                    }
                }
            }

            // UplinkGain log
            int sampleMax = 0;
            // The level is taken after any prompt replacement but before the gain, so it reflects
            // what the loop is about to scale.
            if (DbgConfig.gainLog) {
                if (gainSampleCount < gainSamples.length) {
                    sampleMax = router.getDataListener().averagePeakLevel(audioBuffer);
                    gainSamples[gainSampleCount++] = sampleMax;
                }
            }

            float gain;
            // The greeting uses its own gain, while call hold ignores the silent flag, so the tone
            // is still sent on a muted uplink.
            if (isVmGreetingActive()) {
                gain = getGreetingGain();
            } else if (callHoldActive) {
                gain = getNormalGain();
            } else {
                if (isSilent()) {
                    gain = 0;
                } else {
                    gain = getNormalGain();
                }
            }

            // Gain is applied when manual gain is configured; the zero gain of a silenced (muted)
            // uplink is applied in every case.
            if (router.getConfigSource().getBtCom().useManualGain() || gain == 0) {
                // Only readLength samples are scaled. Compound assignment casts the float product
                // back to short, dropping any fraction.
                for (int i = 0; i < readLength; i++) {
                    audioBuffer[i] *= gain;
                }
            }

            if (!DbgConfig.bypassUplinkProcessing) {
                if (isProcessingEnabled() && router.getConfigSource() != null) {
                    if (router.getConfigSource().getVmemoWriter() != null) {
                        // This is the sequence number sendVocData will stamp on this frame, since
                        // the number only advances after a send.
                        int seq = PacketStats.getVoiceTxSeqNo();
                        router.getConfigSource().getVmemoWriter().enqueueTx(audioBuffer, seq);
                    }
                }
            }

            // Only readLength samples are encoded, so after a short read the end of outputBuffer
            // still holds bytes from an earlier frame, but those are not sent.
            for (int idx = 0; idx < readLength; idx++) {
                outputBuffer[idx] = encodeMuLaw(audioBuffer[idx]);
            }

            sendVocData(outputBuffer, readLength);
        }

        // Once the loop ends, this thread does one last read, stops the recorder, removes its
        // effects and releases it. The recorder is set only when startUpwardProcess succeeds, and
        // that is the only place the thread is started.
        recorder.read(audioBuffer, 0, 160);
        recorder.stop();
        disableAudioEffects(recorder);
        recorder.release();
        recorder = null;

        // Tells the config source the uplink has stopped; startUpwardProcess sets this back to
        // false.
        router.getConfigSource().setUplinkStopped(true);
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
                Log.v("BTComS_Pvp", "sendAudioDataToBT end");
        }
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            Log.d("BTComS_Pvp", "stop&release upward");
    }

    public void setNormalGain(float gain) {
        normalGain = gain;
    }

    /**
     * Stores the context and router and resets every flag to idle, unblocked and unmuted. It does
     * not touch the recorder, the cached prompt data or the gains.
     */
    public void init(Context c, BTConn r) {
        context = c;
        router = r;
        running = true;
        vmGreetingOffset = 0;
        vmGreetingActive = false;
        callHoldOffset = 0;
        callHoldActive = false;
        processingEnabled = false;
        recordingSuspended = false;
        txBlocked = false;
        txSendBlocked = false;
        setSilent(false);

    }

    /**
     * The flag is changed under lock, and notify wakes the loop thread if it is waiting in
     * drainRecorder. Only that one thread waits on this lock, so notify is enough.
     */
    public void setTxBlocked(boolean on) {
        if (on == false) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "set up read enable");
        } else {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "set up read disable");
        }
        synchronized (lock) {
            txBlocked = on;
            lock.notify();
        }
    }

    /**
     * Frames are dropped unless the router exists and its getState returns 3. A dropped frame does
     * not advance the sequence number or the counters.
     */
    public void sendVocData(byte[] frame, int len) {
        if (router == null || router.getState() != 3) {
            if (PacketStats.getVoiceTxPkts() % 50 == 0) {
                if (DbgConfig.voiceLog) {
                    if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                        Log.d("BTComS_Pvp", "sendVocData: conn:" + router + " state:" + (router!=null? router.getState() : -1));
                }
            }
            return;
        }
        // The packet is a 3-byte tag, a sequence byte, the payload and two trailing bytes; a full
        // 160-byte frame fills all 166.
        byte btSendData[] = new byte[166];
        int seq = PacketStats.getVoiceTxSeqNo();
        btSendData[0] = 'V';
        btSendData[1] = 'O';
        btSendData[2] = 'C';
        btSendData[3] = (byte) seq;
        System.arraycopy(frame, 0, btSendData, 4, len);
        // Called over the sequence byte and the payload, starting at offset 3 and covering len + 1
        // bytes.
        Crc16.appendCrc(btSendData, 3, len + 1);
        // Example: len 160 gives 4 + 160 + 2 = 166 bytes written.
        int length = len + 4 + 2;
        // The sequence wraps from 255 back to 0 and is stored in a single byte.
        PacketStats.setVoiceTxSeqNo((seq + 1) % 256);
        if (Log.isLoggable("BluetoothSocket.cpp", Log.VERBOSE)) {
            Log.v("BluetoothSocket.cpp", SystemClock.elapsedRealtime() + " : SendToBTRouter");
        }
        router.write(btSendData, length);
        PacketStats.addVoiceTxBytes(length);
        PacketStats.addVoiceTxPkts(1);
    }

    /**
     * Loads the tone resource only when nothing is cached yet, and returns false if the resource
     * is missing or cannot be read. Each successful call restarts the tone from byte 44, and the
     * loop picks it up on its next frame.
     */
    public boolean startCallHoldTone(int resId) {
        boolean result = false;
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "setCallHoldToneStart res:" + resId);
        }

        if (callHoldToneData == null) {
            InputStream fi = null;
            try {
                fi = context.getResources().openRawResource(resId);
            } catch (Resources.NotFoundException ne) {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "call hold tone fi failed", ne);
                callHoldOffset = 0;
                callHoldActive = false;
                return result;
            }

            callHoldToneData = readStream(fi);
            try {
                fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (callHoldToneData == null) {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "call hold tone read failed");
                callHoldOffset = 0;
                callHoldActive = false;
                return result;
            }
        }

        callHoldOffset = 44;
        callHoldActive = true;
        result = true;
        return result;
    }

    /**
     * Reads only while available() reports more than zero, so the result covers only the bytes the
     * stream says it can deliver without blocking. An IOException returns null, and the stream is
     * left open for the caller to close.
     */
    public byte[] readStream(InputStream inStream) {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count;

        try {
            while (inStream.available() > 0) {
                count = inStream.read(data);
                if (count == -1)
                    break;
                outputBuffer.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return outputBuffer.toByteArray();
    }

    /**
     * When reading is blocked, it first marks recording suspended and then releases the block, so
     * the waiting loop skips the flush and reaches the running check. Clearing the send block lets
     * no frame wait on it.
     */
    public void destroy() {
        if (isTxBlocked()) {
            setRecordingSuspended(true);
            setTxBlocked(false);
        }
        if (isTxSendBlocked()) {
            setTxSendBlocked(false);
        }
        // The loop thread sees this on its next check and then releases the recorder itself; this
        // method does not wait for that.
        running = false;
        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            Log.d("BTComS_Pvp", "destroy upward");
    }

    public void setGreetingGain(float gain) {
        greetingGain = gain;
    }

    public void setRecordingSuspended(boolean on) {
        recordingSuspended = on;
    }

    /**
     * Works like startCallHoldTone, with the same single load and caching, but the greeting plays
     * only once; the loop ends it with stopVMGreeting when the data runs out.
     */
    public boolean startVMGreeting(int resId) {
        boolean result = false;
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "setVMGreetingStart res:" + resId);
        }

        if (vmGreetingData == null) {
            InputStream fi = null;
            try {
                fi = context.getResources().openRawResource(resId);
            } catch (Resources.NotFoundException ne) {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "vm greeting fi failed", ne);
                vmGreetingOffset = 0;
                vmGreetingActive = false;
                return result;
            }
            vmGreetingData = readStream(fi);
            try {
                fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (vmGreetingData == null) {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "vm greeting read failed");

                vmGreetingOffset = 0;
                vmGreetingActive = false;
                return result;
            }
        }

        vmGreetingOffset = 44;
        vmGreetingActive = true;
        result = true;
        return result;
    }

    /**
     * Unlike setTxBlocked, no wait depends on this flag, so it is set without the lock.
     */
    public void setTxSendBlocked(boolean on) {
        if (on == false) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "set up send enable");
        } else {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "set up send disable");
        }
        txSendBlocked = on;
    }

    public boolean isTxBlocked() {
        return txBlocked;
    }

    public void setSilent(boolean on) {
        silent = on;
    }

    public boolean isTxSendBlocked() {
        return txSendBlocked;
    }

    /**
     * On success, the recorder records with effects on and reading blocked, and the packet
     * counters, the sequence number and the frame count are reset. The silent flag is taken from
     * the config's mute state, and the loop thread is started. If the recorder cannot be created,
     * the method logs and returns without starting a thread.
     */
    public void startUpwardProcess() {
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "startUpwardProcess");
        }

        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
            Log.d("BTComS_Pvp", "create recorder");
        recorder = createRecorder(8000, (short) AudioFormat.CHANNEL_IN_MONO, (short) AudioFormat.ENCODING_PCM_16BIT);
        if (recorder == null) {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                Log.e("BTComS_Pvp", "upward unable to create");
            return;
        }

        enableAudioEffects(recorder);

        recorder.startRecording();
        // The block is set before the thread starts, so the loop drops its first frame and waits
        // in drainRecorder until a caller releases it.
        setTxBlocked(true);
        PacketStats.resetVoiceTxByteCount();
        PacketStats.resetVoiceTxPktCount();
        PacketStats.resetVoiceTxSeqNo();
        frameCount = 0;
        setSilent(router.getConfigSource().isMuted());
        router.getConfigSource().setUplinkStopped(false);

        uplinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                sendAudioLoop();
            }
        }, "UpwardProc Thread");
        uplinkThread.start();
    }

    public void setProcessingEnabled(boolean on) {
        processingEnabled = on;
    }

    /**
     * Only requests the stop through destroy; the recorder is released later, on the loop thread.
     */
    public void stopUpwardProcess() {
        destroy();

        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "stopUpwardProcess: pktCount = " + PacketStats.getVoiceTxPkts());
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isCallHoldActive() {
        return callHoldActive;
    }

    public void stopCallHoldTone() {
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "setCallHoldToneStop");
        }
        // The loop sends the microphone frame with the normal or silent gain again from its next
        // pass.
        callHoldActive = false;
        callHoldOffset = 0;
    }

    public boolean isVmGreetingActive() {
        return vmGreetingActive;
    }

    /**
     * Called from the loop thread when the greeting data runs out, and it may also be called by
     * outside code.
     */
    public void stopVMGreeting() {
        if (DbgConfig.voiceLog) {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", "setVMGreetingStop");
        }
        vmGreetingOffset = 0;
        vmGreetingActive = false;
        // The router is told on every stop, including one that interrupts a greeting before its
        // end.
        router.notifyGreetingFinished();
    }
}
