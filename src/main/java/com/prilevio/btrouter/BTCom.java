/*
 * Connects a caller-side BTComListener to a Bluetooth device link. Public request methods check
 * that the controller singleton exists and, for most commands, that linkState equals 3 and that
 * CmdFormat accepts the arguments. They then fill a byte command and pass it with its length to
 * controller.sendControlTx, returning a CommonDefine code. Events come back through the report,
 * response and indicate methods, which forward to the listener. The static singletons and handler
 * are shared by all callers, and initialize must run before setBTComListener. Follow-up work is
 * posted to the handler as what=100 messages whose arg1 picks the job.
 */
package com.prilevio.btrouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class BTCom {

    public static final String TAG = "BTComS_Pvp";
    /**
     * Created during class initialization before handler on the next line, so BTComHandler
     * receives a non-null instance. Swapping these two declarations would hand it null.
     */
    private static BTCom instance = new BTCom();
    static BTComHandler handler = new BTComHandler(instance);
    /**
     * Stays null until setBTComListener fetches CmdFormat.getInstance(). Until then indicateCmd
     * drops incoming commands, and the request methods that check it return an error code.
     */
    private static CmdFormat cmdFormat = null;
    Context context;
    /**
     * Both flags start true and are package-visible. The key 52 toggle, requestBcStartTest and
     * requestBcStopTest code 2, and start/stopAudioModeCheck flip them around posting what=100
     * messages on the shared handler.
     */
    boolean statsStopped = true;
    boolean audioModeCheckStopped = true;
    /**
     * requestBcRelease sets relReady false and relCount 0 just before posting the what=100, arg1=2
     * message one second later; nothing else in this code changes them.
     */
    boolean relReady = true;
    int relCount = 0;
    /**
     * Only read in this code. The command methods require 3, requestBcBTConSetup treats 2 and 3 as
     * connecting and connected, and requestBcBTConRelease treats 0 as already disconnected.
     */
    byte linkState = 0;
    /**
     * Within this code it changes only through setCallState. 0 is idle, as isPhsCallInIdle and
     * requestBcStartAlarm test, and requestBcOrigCall sets 1 after sending an origination request.
     */
    byte callState = 0;
    /**
     * Release bookkeeping with public getters and setters. requestBcRelease sets relReqFromSmp,
     * requestBcOrigCall clears both request flags, and responseBcRelease reads relReqFromBtr to
     * decide whether to tear the call down locally before answering.
     */
    private boolean relReqFromSmp = false;
    private boolean relReqFromBtr = false;
    private boolean relReqWithProgInd = false;
    /**
     * While true, indicateLowBtLevel drops low-level reports. requestBcRelease and
     * responseBcRelease set it, and setCallState(0) clears it through setBTAlarmBlockFlag(false).
     */
    private boolean btAlarmBlock = false;
    int scoReenableCount = 0;
    private boolean muteState = false;
    /**
     * Availability flags come from AudioEffectProbe in requestBcInitialize. The use flags below
     * hold the caller's choices and are stored separately, so a use flag can be true while its
     * effect is unavailable.
     */
    private boolean nsAvail = false;
    private boolean aecAvail = false;
    private boolean agcAvail = false;
    /**
     * Defaults to MIC and is replaced by the caller's audioSourceAdj only when requestBcInitialize
     * runs on API 16 or later.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private boolean aecUse = false;
    private boolean nsUse = false;
    private boolean agcUse = false;
    private boolean manualGainUse = true;
    /**
     * Six-byte pattern compared, one byte per call, against single-character push-button requests.
     * matchIdxA counts how many leading bytes have matched so far, from 0 up to stateSeqA.length.
     */
    private byte[] stateSeqA = {35, 35, 42, 42, 48, 35};
    private int matchIdxA = 0;
    /**
     * Second pattern with its own counter. handleKeySequenceB walks it the same way as sequence A,
     * and both matchers see every push-button request.
     */
    private byte[] stateSeqB = {42, 35, 35, 42, 42, 35};
    private int matchIdxB = 0;
    private BTComListener listener;
    /**
     * Last volumes seen by logVolumeChanges. All start at 0, so the first call logs every stream
     * whose current volume is not 0, for example "vol music change 0 -> 7".
     */
    private int alarmVol = 0;
    private int dtmfVol = 0;
    private int musicVol = 0;
    private int notiVol = 0;
    private int ringVol = 0;
    private int systemVol = 0;
    private int voiceVol = 0;

    /**
     * Fetched in initialize. Most methods check it for null and log an error instead of throwing
     * when initialize has not run or found no controller.
     */
    static PvBluetoothController controller = null;
    /**
     * Obtained and started in initialize with the shared handler, the controller and this
     * singleton, only after controller.initialize has run.
     */
    private static WriteWatchdog socketCheck = null;
    static int lastAudioMode = -2;

    /**
     * Picks an audio route code by priority: 2 if the speakerphone is on, else 1 if the headset
     * profile is not disconnected, else 3 when the intent's action is HEADSET_PLUG, else 0.
     * Example: speakerphone off and no Bluetooth headset gives 3 for a plug intent, but 0 for an
     * ACL_CONNECTED intent.
     */
    int resolveAudioRoute(Intent intent) {
        int result=0;
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn()) {
            result=2;
        } else {
            String btAction = intent.getAction();
            if ("android.bluetooth.device.action.ACL_CONNECTED".equals(btAction)) {
            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(btAction) ) {
            }

            if (btAction.equals("android.bluetooth.headset.action.STATE_CHANGE") ) {
            }

            // isBluetoothHeadsetConnected also returns true when its lookup throws, so that case
            // lands on route 1 as well.
            if (isBluetoothHeadsetConnected()) {
                result=1;
            } else {
                if (btAction.equals("android.intent.action.HEADSET_PLUG")) {
                    Bundle extras = intent.getExtras();
                    int headsetState = extras.getInt("state");
                    result=3;
                }
            }
        }
        return result;
    }

    /**
     * Forwards an unsolicited link status to the listener's reportUiBTStatus. With no listener,
     * the status is logged as an error and dropped. requestBcBTConSetup and requestBcBTConRelease
     * also call it to answer repeated requests with the current state.
     */
    final void reportBtStatus(byte btConStatus, byte btQual) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[reportBcBTStatus begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  btConStatus:" + btConStatus + " btQual:" + btQual);
        }

        if (this.listener == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "reportBcBTStatus mListener = null");
            }
        } else {
            this.listener.reportUiBTStatus(btConStatus, btQual);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[reportBcBTStatus end]");
            }
        }
    }

    /**
     * Entry point for commands arriving from the device. The sequence number, length and raw bytes
     * go unchanged to CmdFormat.decomposeCmdInd. Before setBTComListener has run, cmdFormat is
     * null, so the command is logged and lost.
     */
    final void indicateCmd(int cmdSeqNo, int cmdLength, byte[] cmdParam) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcBTControl begin]");
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  dataLen:" + cmdLength);
        }

        if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "indicateBcBTControl mFormatApi = null");
            }

        } else {

            cmdFormat.decomposeCmdInd(cmdSeqNo, cmdLength, cmdParam);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[indicateBcBTControl end]");
            }
        }
    }

    /**
     * Runs a small matcher over successive push-button requests. Only strings that encode to
     * exactly one byte count; longer strings leave matchIdxA unchanged. A matching byte advances
     * the index, and any other byte resets it to 0 without being retried as a new start. After a
     * full match, the next single key picks an action by its byte value (48 to 53).
     */
    private void handleKeySequenceA(String digits) {
        byte[] pbDigitsArray = digits.getBytes();
        int pbDigitsLength = pbDigitsArray.length;
        if (pbDigitsLength == 1) {
            byte key = pbDigitsArray[0];
            // Example: after the first three bytes of stateSeqA have matched, matchIdxA is 3. A
            // key equal to stateSeqA[3] makes it 4; any other key makes it 0.
            if (this.matchIdxA < this.stateSeqA.length) {
                if (key == this.stateSeqA[this.matchIdxA]) {
                    ++this.matchIdxA;
                } else {
                    this.matchIdxA = 0;
                }
            } else {
                // Reached only when matchIdxA equals stateSeqA.length, that is, on the first key
                // after a complete match.
                if (key == 48) {
                    DebugFlags.debugToggle0 = !DebugFlags.debugToggle0;
                } else if (key == 49) {
                    DebugFlags.debugToggle1 = !DebugFlags.debugToggle1;
                } else if (key == 50) {
                    // controller is used without a null check here. requestBcPushButton has
                    // already rejected a null controller before calling this matcher.
                    controller.getMsgProc().setDiscardBthFrames(10);
                } else if (key == 51) {
                    this.logDeviceInfo();
                } else if (key == 52) {
                    this.statsStopped = !this.statsStopped;
                    if (this.statsStopped) {
                        // Posted only when this toggle leaves statsStopped true.
                        // requestBcStartTest posts the same what=100, arg1=1 message after setting
                        // it false.
                        Message statsMsg = handler.obtainMessage(100, 1, 0);
                        handler.sendMessageDelayed(statsMsg, 100L);
                    }
                } else if (key == 53) {
                    DebugFlags.debugToggle5 = !DebugFlags.debugToggle5;
                }

                // Reset after every post-sequence key, whether or not it had an action, so each
                // action needs the full six-byte sequence again.
                this.matchIdxA = 0;
            }
        }

    }

    /**
     * Forwards the low-level flag to the listener unless alarms are blocked. The block is set
     * during release and lifted when setCallState(0) runs, so reports arriving while a call is
     * being released are discarded rather than queued.
     */
    void indicateLowBtLevel(boolean lowBtLevel) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcLowBTLevel begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  flag:" + lowBtLevel);
        }

        if (this.listener == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "indicateBcLowBTLevel mListener = null");
            }

        } else if (this.isAlarmBlocked()) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "bt level report discard");
            }

        } else {

            this.listener.indicateUiLowBTLevel(lowBtLevel);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[indicateBcLowBTLevel end]");
            }
        }
    }

    /**
     * Same null-listener handling as reportBtStatus, but routed to the listener's
     * responseUiBTStatus.
     */
    final void responseBtStatus(byte btConStatus, byte btQual) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[responseBcBTStatus begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  btConStatus:" + btConStatus + " btQual:" + btQual);
        }

        if (this.listener == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "responseBcBTStatus mListener = null");
            }

        } else {
            this.listener.responseUiBTStatus(btConStatus, btQual);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[responseBcBTStatus end]");
            }
        }
    }

    /**
     * Same matcher as handleKeySequenceA with its own index and pattern. After a full match, only
     * byte 48 has an effect (toggling extraToggle0); every other key just resets matchIdxB. Both
     * matchers see each request, so one key can advance both counters.
     */
    private void handleKeySequenceB(String digits) {
        byte[] pbDigitsArray = digits.getBytes();
        int pbDigitsLength = pbDigitsArray.length;
        if (pbDigitsLength == 1) {
            byte key = pbDigitsArray[0];
            if (this.matchIdxB < this.stateSeqB.length) {
                if (key == this.stateSeqB[this.matchIdxB]) {
                    ++this.matchIdxB;
                } else {
                    this.matchIdxB = 0;
                }
            } else {
                if (key == 48) {
                    DebugFlags.extraToggle0 = !DebugFlags.extraToggle0;
                }

                this.matchIdxB = 0;
            }
        }

    }

    /**
     * Forwards the mute status to the listener. There is no listener check here, so
     * setBTComListener must have run first.
     */
    void responseMicStatus(boolean isMicMute) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[responseBcMicStatus begin]");
        }

        // Throws NullPointerException when no listener has been set.
        this.listener.responseUiMicStatus(isMicMute);
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[responseBcMicStatus end]");
        }

    }

    /**
     * Registers one BTComReceiver for seven actions: the volume-change filter at priority 1000,
     * plus one filter each for ACL connect and disconnect, headset state, wired plug, adapter
     * state and SCO audio state. Called only at the end of a successful initialize, after context
     * has been assigned, because registerReceiver needs it.
     */
    private void setBroadcastReceiver() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setBroadcastReceiver");
        }

        BTComReceiver stateIntRcv = new BTComReceiver(this);
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        mfilter.setPriority(1000);
        this.context.registerReceiver(stateIntRcv, mfilter);
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.bluetooth.headset.action.STATE_CHANGE"));
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        this.context.registerReceiver(stateIntRcv, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
    }

    /**
     * Queries the default adapter's headset profile. Any state other than STATE_DISCONNECTED,
     * including connecting, counts as connected, and any exception thrown by the lookup also
     * yields true.
     */
    private boolean isBluetoothHeadsetConnected() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Posts what=100, arg1=4 after 100 ms. stopAudioModeCheck only flips the flag back and posts
     * nothing.
     */
    final void startAudioModeCheck() {
        this.audioModeCheckStopped = false;
        Message msg = handler.obtainMessage(100, 4, 0);
        handler.sendMessageDelayed(msg, 100L);
    }

    final void stopAudioModeCheck() {
        this.audioModeCheckStopped = true;
    }

    public static BTCom getInstance() {
        return instance;
    }

    private boolean isAlarmBlocked() {
        return this.btAlarmBlock;
    }

    /**
     * Handles a link loss before a call is connected. It clears the progress-indicator flag,
     * releases audio and returns the call state to idle, and setCallState(0) then also lifts the
     * alarm block.
     */
    final void onDisconnectDuringWaitConnect() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "btDisconDuringWaitConnect");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "btDisconDuringWaitConnect mBtMain = null");
            }

        } else {
            this.setRelReqWithProgIndTrue(false);
            controller.releaseAudio();
            this.setCallState((byte) 0);
        }
    }

    /**
     * Closes whichever voice paths are open, upward before downward. Each path is checked first,
     * so one that is already closed is not closed again. The call state is left unchanged.
     */
    final void onDisconnectDuringConversation() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "btDisconDuringConversation");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "btDisconDuringConversation mBtMain is null");
            }

        } else if (controller.getBtConn() == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "btDisconDuringConversation getBTConn is null");
            }

        } else {

            if (controller.getBtConn().isUpwardOpen()) {
                controller.getBtConn().closeUpwardPath();
            }

            if (controller.getBtConn().isDownwardOpen()) {
                controller.getBtConn().closeDownwardPath();
            }

        }
    }

    /**
     * Forwards the greeting-finished event; like responseMicStatus, it needs a listener to have
     * been set.
     */
    final void indicateVmGreetFinish() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcVmGreetFinish begin]");
        }

        this.listener.indicateUiVmGreetFinish();
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcVmGreetFinish end]");
        }
    }

    /**
     * Reached through key 51 after stateSeqA has matched. The model, version and PacketStats
     * summary are logged only when DEBUG logging is enabled for TAG.
     */
    private void logDeviceInfo() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "MODEL=" + Build.MODEL);
            Log.d(TAG, "BT-COMs/PVP Ver=217");
            PacketStats.logStats();
        }

    }

    /**
     * Reads the seven stream volumes. For each one that differs from the stored value, it logs
     * "old -> new" and stores the new value, so repeated calls log only changes. Example: music
     * stored as 5 and now 7 logs "vol music change 5 -> 7", and musicVol becomes 7. These logs
     * ignore isLoggable.
     */
    final void logVolumeChanges() {
        AudioManager mAudioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int nVolAlarm = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int nVolDtmf = mAudioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        int nVolMusic = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int nVolNoti = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int nVolRing = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        int nVolSystem = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int nVolVoiceCall = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (this.alarmVol != nVolAlarm) {
            Log.d("BTComS_Pvp", "vol alarm change " + this.alarmVol + " -> " + nVolAlarm);
            this.alarmVol = nVolAlarm;
        }

        if (this.dtmfVol != nVolDtmf) {
            Log.d("BTComS_Pvp", "vol dtmf change " + this.dtmfVol + " -> " + nVolDtmf);
            this.dtmfVol = nVolDtmf;
        }

        if (this.musicVol != nVolMusic) {
            Log.d("BTComS_Pvp", "vol music change " + this.musicVol + " -> " + nVolMusic);
            this.musicVol = nVolMusic;
        }

        if (this.notiVol != nVolNoti) {
            Log.d("BTComS_Pvp", "vol noti change " + this.notiVol + " -> " + nVolNoti);
            this.notiVol = nVolNoti;
        }

        if (this.ringVol != nVolRing) {
            Log.d("BTComS_Pvp", "vol ring change " + this.ringVol + " -> " + nVolRing);
            this.ringVol = nVolRing;
        }

        if (this.systemVol != nVolSystem) {
            Log.d("BTComS_Pvp", "vol system change " + this.systemVol + " -> " + nVolSystem);
            this.systemVol = nVolSystem;
        }

        if (this.voiceVol != nVolVoiceCall) {
            Log.d("BTComS_Pvp", "vol voice change " + this.voiceVol + " -> " + nVolVoiceCall);
            this.voiceVol = nVolVoiceCall;
        }

    }

    /**
     * Formats the voice counters from PacketStats into one line: tx packets and bytes, rx packets
     * and bytes, then sequence and checksum errors. Example: "VOC T:10/1600 R:9/1440 S:1 C:0". The
     * line is passed to the listener's reportTestResult and needs a listener.
     */
    void reportTestStats() {
        String statInfo = String.format(Locale.JAPAN, "VOC T:%d/%d R:%d/%d S:%d C:%d", PacketStats.getVoiceTxPkts(), PacketStats.getVoiceTxBytes(), PacketStats.getVoiceRxPkts(), PacketStats.getVoiceRxBytes(), PacketStats.getVoiceSeqErr(), PacketStats.getVoiceCksumErr());
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, statInfo);
        }
        this.listener.reportTestResult(statInfo);
    }

    public boolean aecAvailable() {
        return this.aecAvail;
    }

    public boolean agcAvailable() {
        return this.agcAvail;
    }

    /**
     * Logs the reason and asks for a link release with reason byte 2. The result code from
     * requestBcBTConRelease is not returned to the caller.
     */
    public void forceBTConnRelease(String reason) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Closing BT Link: " + reason);
        }
        requestBcBTConRelease((byte) 2);
    }

    /**
     * Fills the caller's three arrays through controller.getGainLevels. When no controller exists,
     * it returns BC_ERR_ARGUMENT and leaves the arrays untouched.
     */
    public int getAudioGain(float[] outAudioGain, float[] minGainStep, float[] inAudioGain) {
        int result = CommonDefine.BC_OK;
        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "getAudioGain mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;

        } else {
            controller.getGainLevels(outAudioGain, minGainStep, inAudioGain);
        }
        return result;
    }

    public int getAudioSource() {
        return this.audioSource;
    }

    /**
     * Returns null rather than throwing when initialize has not set the controller, so callers
     * must check the result.
     */
    public BTConn getBTConn() {
        BTConn result=null;
        if (controller == null) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "getBTConn mBtMain is null");
            }
        } else {
            result=controller.getBtConn();
        }
        return result;
    }

    /**
     * Same null behaviour as getBTConn; with a controller it returns that shared singleton.
     */
    public PvBluetoothController getBTMain() {
        PvBluetoothController result=null;
        if (controller == null) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "getBTMain mBtMain is null");
            }
        } else {
            result=controller;
        }
        return result;
    }

    public byte getCallState() {
        return this.callState;
    }

    public boolean getMuteState() {
        return this.muteState;
    }

    public boolean getRelReqFromBTRInProgress() {
        return this.relReqFromBtr;
    }

    public boolean getRelReqFromSMPInProgress() {
        return this.relReqFromSmp;
    }

    public boolean getRelReqWithProgIndTrue() {
        return this.relReqWithProgInd;
    }

    /**
     * Requires linkState 3 and a controller, then sends the single command byte 21 and opens the
     * upward voice path if it is not already open. The other nine bytes of the array stay zero and
     * are not counted in the length of 1.
     */
    public int indicateBcAlerting() {
        int result = CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcAlerting begin]");
        }

        if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "indicateBcAlerting mBtMain = null");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 21;
            controller.sendControlTx(1, cmd2editparam);
            if (!controller.getBtConn().isUpwardOpen()) {
                controller.getBtConn().openUpwardPath();
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[indicateBcAlerting end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * answerType is only validated by checkCallParam; it is not part of the one-byte command 18.
     * After sending, setSkipping(false) clears the skipping state that requestBcRelease sets. A
     * failed check or a missing singleton returns BC_ERR_ARGUMENT; no link returns BC_ERR_NO_LINK.
     */
    public int indicateBcTermCallAnswer(byte answerType) {
        int result = CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[indicateBcTermCallAnswer begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  answerType:" + answerType);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "indicateBcTermCallAnswer mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "indicateBcTermCallAnswer mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result = CommonDefine.BC_ERR_NO_LINK;
        } else if (cmdFormat.checkCallParam(answerType)) {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 18;
            controller.sendControlTx(1, cmd2editparam);
            if (controller.getMsgProc() != null) {
                controller.getMsgProc().setSkipping(false);
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[indicateBcTermCallAnswer end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Order matters here. The controller gets the handler before WriteWatchdog starts with it, and
     * receivers are registered last. context is assigned only when both singletons exist.
     * setBTComListener passes this.context on, so initialize must run first.
     */
    public void initialize(Context a_context) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "BTCom initialize.");
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, Build.MODEL);
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "BT-COMs/PVP Version : 217");
        }

        controller = PvBluetoothController.getInstance();
        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "initialize: BTMain getInstance is null");
            }

        } else if (handler == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "initialize mHandler is null");
            }

        } else {

            this.context = a_context;
            // Hands over the shared handler and this singleton. This must precede
            // socketCheck.start, which is given the same handler and controller.
            controller.initialize(this.context, handler, getInstance());
            socketCheck = WriteWatchdog.getInstance();
            if (socketCheck == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "initialize: WriteWatchdog getInstance is null");
                }

            } else {
                socketCheck.start(handler, controller, getInstance());
                // On a first run, callState is already 0, so nothing is released. The call still
                // lifts the alarm block and clears the message processor history through
                // setBTAlarmBlockFlag(false).
                this.setCallState((byte) 0);
                this.setBroadcastReceiver();
            }
        }
    }

    public boolean isPhsCallInIdle() {
        return this.getCallState() == 0;
    }

    public boolean nsAvailable() {
        return this.nsAvail;
    }

    /**
     * Releases audio and clears the progress-indicator flag without touching callState.
     * setCallState calls it when a new state of 1 or 3 replaces a non-idle one, and callers that
     * need idle also call setCallState(0).
     */
    public void releasePreviousResources() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "rel prev rsc");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "releasePreviousResources mBtMain = null");
            }

        } else {
            this.setRelReqWithProgIndTrue(false);
            controller.releaseAudio();
        }
    }

    /**
     * Checks in order: controller, connection, then linkState 0, which means already down and
     * reports BT_S_DISCONNECTED with the connection mode before returning BC_OK. After that come
     * cmdFormat and checkStateParam on the reason. Every failure, including a rejected reason,
     * returns BC_ERR_NO_LINK.
     */
    public int requestBcBTConRelease(byte reason) {
        int result = CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcBTConRelease begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.v(TAG, "  reason:" + reason);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTConRelease mBtMain = null");
            }

        } else if (controller.getBtConn() == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcRelease getBTConn = null");
            }

        } else if (this.linkState == 0) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "BT Link already disconnected");
            }

            this.reportBtStatus(CommonDefine.BT_S_DISCONNECTED, controller.getBtConn().getMode());
            result=CommonDefine.BC_OK;
        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTConRelease mFormatApi = null");
            }

        } else if (cmdFormat.checkStateParam(reason)) {
            controller.releaseBtConnection(reason);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcBTConRelease end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Does nothing and returns BC_ERR_ARGUMENT unless controller.isBluetoothReady(). A repeated
     * request while linkState is 2 or 3 starts no new setup; it re-reports BT_S_CONNECTING or
     * BT_S_CONNECTED with the current mode and returns BC_OK. Otherwise the address must pass
     * checkBtAddress before setupBtConnection is called.
     */
    public int requestBcBTConSetup(String bdAddress) {
        int result=CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcBTConSetup begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  bdAddress:" + bdAddress);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTConSetup mBtMain = null");
            }

        } else if (controller.isBluetoothReady()) {
            if (this.linkState == 2) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "BT Link already connecting");
                }

                if (controller.getBtConn() == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "requestBcBTConSetup getBTConn = null");
                    }

                } else {
                    this.reportBtStatus(CommonDefine.BT_S_CONNECTING, controller.getBtConn().getMode());
                    result=CommonDefine.BC_OK;
                }
            } else if (this.linkState == 3) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "BT Link already connected");
                }

                if (controller.getBtConn() == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "requestBcBTConSetup getBTConn = null");
                    }

                } else {
                    this.reportBtStatus(CommonDefine.BT_S_CONNECTED, controller.getBtConn().getMode());
                    result=CommonDefine.BC_OK;
                }
            } else if (cmdFormat == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "requestBcBTConSetup mFormatApi = null");
                }

            } else if (!cmdFormat.checkBtAddress(bdAddress)) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "requestBcBTConSetup error baAddress:" + bdAddress);
                }

            } else {

                controller.setupBtConnection(bdAddress);
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "[requestBcBTConSetup end]");
                }
                result=CommonDefine.BC_OK;
            }
        }
        return result;
    }

    /**
     * Has no return code. A missing controller is only logged, and only when traceLog is on.
     */
    public void requestBcBTStatus() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcBTStatus begin]");
        }

        if (controller == null) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTStatus mBtMain = null");
            }

        } else {
            controller.requestBtStatus();
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcBTStatus end]");
            }
        }
    }

    /**
     * Every failure, including an entity rejected by checkCallHoldReq, returns BC_ERR_NO_LINK;
     * otherwise the result is BC_OK.
     */
    public int requestBcCallHold(boolean requestType, byte entity) {
        int result=CommonDefine.BC_OK;

        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcCallHold begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  flag:" + requestType + " entity:" + entity);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcCallHold mBtMain = null");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcCallHold mFormatApi = null");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        }else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (!cmdFormat.checkCallHoldReq(entity)) {
            result=CommonDefine.BC_ERR_NO_LINK;
        } else {

            byte[] cmd2editparam = new byte[10];
            // Only entity 2 sends a hold command to the device, 33 followed by the flag byte.
            // Other entities only update the controller's hold state.
            if (entity == CommonDefine.ENTITY_BT_ROUTER) {
                cmd2editparam[0] = 33;
                cmd2editparam[1] = (byte) (requestType ? 1 : 0);
                controller.sendControlTx(2, cmd2editparam);
                controller.setCallHold(entity, requestType);
            } else {
                controller.setCallHold(entity, requestType);
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcCallHold end]");
            }
        }
        return result;
    }

    /**
     * A missing singleton or a date and time rejected by checkConfSyncReq returns BC_ERR_ARGUMENT;
     * no link returns BC_ERR_NO_LINK. The command layout is left to makeDateTimeCmd.
     */
    public int requestBcConfSync(boolean flag, short year, byte month, byte date, byte hours, byte minutes, byte seconds) {
        int result=CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcConfSync begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  locFlag:" + flag + " year:" + year + " month:" + month + " date:" + date + " hour:" + hours + " minute:" + minutes + " second:" + seconds);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcConfSync mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcConfSync mFormatApi = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (!cmdFormat.checkConfSyncReq(year, month, date, hours, minutes, seconds)) {
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {

            byte[] cmd2editparam = new byte[20];
            // makeDateTimeCmd returns the number of bytes it wrote into the 20-byte buffer, and
            // that count is what gets sent.
            int cmdSize = cmdFormat.makeDateTimeCmd(cmd2editparam, flag, year, month, date, hours, minutes, seconds);
            controller.sendControlTx(cmdSize, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcConfSync end]");
            }
        }
        return result;
    }

    /**
     * Sends the one-byte command 50 when linked. It takes no argument, so it needs no CmdFormat
     * check; a missing controller or link returns BC_ERR_NO_LINK.
     */
    public int requestBcFotaDownload() {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcFotaDownload begin]");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcFotaDownload mBtMain = null");
            }

        } else if (this.linkState != 3) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 50;
            controller.sendControlTx(1, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcFotaDownload end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Same shape as requestBcFotaDownload, sending the one-byte command 49.
     */
    public int requestBcFotaQuery() {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcFotaQuery begin]");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcFotaQuery mBtMain = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 49;
            controller.sendControlTx(1, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcFotaQuery end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Validates the resource, directory and gain arrays through checkBcInitialize and passes them
     * to controller.initializeParams. It then sets the audio-effect configuration according to the
     * device API level.
     */
    public int requestBcInitialize(int[] a_resourceIds, String[] a_directories, int audioSourceAdj, boolean useAec, boolean useNs, boolean useAgc, boolean useManGains, float[] a_audioOutLevel, float[] a_audioOutStep, float[] a_audioInLevel, boolean autoConnect) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[requestBcInitialize begin]");
        }

        String tmpTxt;
        int result = CommonDefine.BC_OK;
        // With paramLog on, the arrays are indexed before validation. a_resourceIds needs 6 entries
        // and a_directories and each gain array need 2, or this throws.
        if (DebugFlags.paramLog) {
            tmpTxt = String.format(Locale.JAPAN, "  holdTone:0x%x btQual:0x%x phsQual:0x%x lowBat:0x%x overCall:0x%x vmGreet:0x%x vmailLoc:%s vmemoLoc:%s audioSource:%d useEC:%s useNS:%s useAGC:%s useMGC:%s outAudioGain[ear:[0]=%f,step=%f spk:[0]=%f,step=%f] inAudioGain[mic:%f,vmg:%f] autoConnFlag:%s", a_resourceIds[0], a_resourceIds[1], a_resourceIds[2], a_resourceIds[3], a_resourceIds[4], a_resourceIds[5], a_directories[0], a_directories[1], audioSourceAdj, Boolean.valueOf(useAec), Boolean.valueOf(useNs), Boolean.valueOf(useAgc), Boolean.valueOf(useManGains), a_audioOutLevel[0], a_audioOutStep[0], a_audioOutLevel[1], a_audioOutStep[1], a_audioInLevel[0], a_audioInLevel[1], autoConnect);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, tmpTxt);
            }
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcInitialize mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTConSetup mFormatApi = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;

        } else if (!cmdFormat.checkBcInitialize(a_resourceIds, a_directories, a_audioOutLevel, a_audioOutStep, a_audioInLevel)) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcBTConSetup checkBcInitialize fail");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {

            // A failing initializeParams only sets the BC_ERR_ARGUMENT result. The audio settings
            // below are still applied.
            if (!controller.initializeParams(a_resourceIds, a_directories, a_audioOutLevel, a_audioOutStep, a_audioInLevel, autoConnect)) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "requestBcInitialize pv init error");
                }
                result=CommonDefine.BC_ERR_ARGUMENT;
            }
            Log.e("BTComS_Pvp", "Build.VERSION.SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT));
            // Below API 16 (JELLY_BEAN), the three effects are reported unavailable and disabled,
            // the source falls back to MIC and manual gain is forced on, whatever the caller
            // passed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "API Level is lower than 16");
                }

                this.nsAvail = false;
                this.aecAvail = false;
                this.agcAvail = false;
                this.audioSource = MediaRecorder.AudioSource.MIC;
                this.aecUse = false;
                this.nsUse = false;
                this.agcUse = false;
                this.manualGainUse = true;
            } else {
                // From API 16 on, availability is probed on the device and the caller's source and
                // use flags are stored as passed. Because availability and use are kept apart,
                // aecAvailable and useAec can differ.
                AudioEffectProbe mAudioEffectProbe = new AudioEffectProbe();
                this.nsAvail = mAudioEffectProbe.testNoiseSuppressor();
                this.aecAvail = mAudioEffectProbe.testAcousticEchoCanceler();
                this.agcAvail = mAudioEffectProbe.testAutomaticGainControl();
                this.audioSource = audioSourceAdj;
                this.aecUse = useAec;
                this.nsUse = useNs;
                this.agcUse = useAgc;
                this.manualGainUse = useManGains;
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[requestBcInitialize end]");
            }
        }
        return result;
    }

    /**
     * Sends two bytes, 71 and the flag as 1 or 0. It needs a controller and linkState 3 but no
     * CmdFormat; either failure returns BC_ERR_NO_LINK.
     */
    public int requestBcLocConf(boolean flag) {
        int result = CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcLocConf begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  flag:" + flag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcLocConf mBtMain = null");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 71;
            cmd2editparam[1] = (byte) (flag ? 1 : 0);
            controller.sendControlTx(2, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcLocConf end]");
            }
        }
        return result;
    }

    /**
     * Records the flag locally for getMuteState before asking the controller to apply it. A
     * missing singleton returns BC_ERR_ARGUMENT; no link returns BC_ERR_NO_LINK, and in that case
     * muteState keeps its old value.
     */
    public int requestBcMicMute(boolean muteFlag) {
        int result=CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcMicMute begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  muteFlag:" + muteFlag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcMicMute mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcMicMute mFormatApi = null");
            }
        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else {
            this.setMuteState(muteFlag);
            controller.setMicMute(muteFlag);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcMicMute end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Makes no link check. It returns BC_OK once the request is handed to the controller and
     * BC_ERR_ARGUMENT without one.
     */
    public int requestBcMicStatus() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcMicStatus begin]");
        }
        int result=CommonDefine.BC_OK;

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcMicStatus mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {
            controller.requestMicStatus();
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcMicStatus end]");
            }
        }
        return result;
    }

    /**
     * Validates the number with checkString32 and lets makeOriginationReq build the command. It
     * then marks the call as originating (state 1) and prepares local audio. Every failure except
     * a missing link returns BC_ERR_ARGUMENT.
     */
    public int requestBcOrigCall(String calledNum, boolean cnipFlag, boolean bunkeiFlag) {
        int result = CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcOrigCall begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  calledNumber:" + calledNum + " cnipFlag:" + cnipFlag + " bunkeiType:" + bunkeiFlag);
        }

        // A non-idle call is torn down before anything else: audio is released and the state set
        // to 0. This is why the later setCallState(1) finds an idle state and releases nothing
        // again.
        if (this.getCallState() != 0) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "requestBcOrigCall call state is not idle " + this.getCallState());
            }

            this.setRelReqWithProgIndTrue(false);
            controller.releaseAudio();
            this.setCallState((byte) 0);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcOrigCall mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcOrigCall mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (!cmdFormat.checkString32(calledNum)) {

        } else {

            // makeOriginationReq writes into this 50-byte buffer and returns the size that is sent.
            byte[] cmd2editparam = new byte[50];
            int cmdSize = cmdFormat.makeOriginationReq(cmd2editparam, calledNum, cnipFlag, bunkeiFlag);
            controller.sendControlTx(cmdSize, cmd2editparam);
            this.setCallState((byte) 1);
            // Resets per-call state left from an earlier call: both release-in-progress flags and
            // the mute flag.
            this.setRelReqFromSMPInProgress(false);
            this.setRelReqFromBTRInProgress(false);
            this.setMuteState(false);
            if (controller.getMsgProc() != null) {
                controller.getMsgProc().setSkipping(false);
            }

            // saveVolume must run before setSilent. That way restoreVolume in requestBcRelease
            // returns to the levels from before the call rather than to silence.
            controller.getBtConn().saveVolume();
            controller.getBtConn().setSilent();
            controller.getBtConn().requestAudioFocus();
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcOrigCall end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Sends the one-byte command 65 when linked; all failures return BC_ERR_NO_LINK.
     */
    public int requestBcPhsStatus() {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcPhsStatus begin]");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcPhsStatus mBtMain = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 65;
            controller.sendControlTx(1, cmd2editparam);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcPhsStatus end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Validates the string with checkLabel32 and feeds it to both key-sequence matchers. It then
     * sends 34, the character count, and one byte per character. Example: "12" sends four bytes,
     * 34, 2 and the low bytes of the two characters; dgt ends at 4, which is the length passed.
     */
    public int requestBcPushButton(String pbDigits) {
        int result = CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcPushButton begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  pbDigits:" + pbDigits);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcPushButton mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcPushButton mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (cmdFormat.checkLabel32(pbDigits)) {
            this.handleKeySequenceA(pbDigits);
            this.handleKeySequenceB(pbDigits);
            int dgt = 2;
            // The two header bytes leave room for 32 characters in the 34-byte array.
            byte[] cmd2editparam = new byte[34];
            int dgtNo = pbDigits.length();
            cmd2editparam[0] = 34;
            cmd2editparam[1] = (byte) dgtNo;
            int dgtCnt = 0;

            while (dgtCnt < dgtNo) {
                // The cast keeps only the low 8 bits of each char.
                cmd2editparam[dgt] = (byte) pbDigits.charAt(dgtCnt);
                ++dgtCnt;
                ++dgt;
            }

            controller.sendControlTx(dgt, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcPushButton end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Blocks alarms first, on every path. Without a link, the call is cleaned up locally and set
     * to state 0, which lifts the block again. With a link and a valid reason, volume is restored,
     * audio focus abandoned, message skipping turned on and audio released. Then the two-byte
     * command 19 plus reason is sent and a what=100, arg1=2 message is scheduled.
     */
    public int requestBcRelease(short reason) {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcRelease begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  reason:" + reason);
        }

        this.setBTAlarmBlockFlag(true);
        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcRelease mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcRelease mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists - just rel");
            }

            this.setRelReqWithProgIndTrue(false);
            controller.releaseAudio();
            this.setCallState((byte) 0);
            result=CommonDefine.BC_OK;
        } else if (cmdFormat.checkShortParam(reason)) {
            if (controller.getBtConn() == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "requestBcRelease getBTConn = null");
                }

            } else {
                this.setRelReqFromSMPInProgress(true);
                controller.getBtConn().restoreVolume();
                controller.getBtConn().abandonAudioFocus();
                controller.getMsgProc().setSkipping(true);
                controller.releaseAudio();
                byte[] cmd2editparam = new byte[10];
                cmd2editparam[0] = 19;
                // The short reason is cast to a byte, so only its low 8 bits are sent; for
                // example, 0x0110 becomes 0x10.
                cmd2editparam[1] = (byte) reason;
                controller.sendControlTx(2, cmd2editparam);
                if (handler == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "requestBcRelease mHandler = null");
                    }

                } else {
                    // relReady and relCount are reset right before the one-second delayed message
                    // is posted. The flags are therefore in place whenever that message is
                    // handled.
                    this.relReady = false;
                    this.relCount = 0;
                    Message msg = handler.obtainMessage(100, 2, 0);
                    handler.sendMessageDelayed(msg, 1000L);
                    if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "[requestBcRelease end]");
                    }
                    result=CommonDefine.BC_OK;
                }
            }
        }
        return result;
    }

    public int requestBcRomConf() {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcRomConf begin]");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcRomConf mBtMain = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 69;
            controller.sendControlTx(1, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcRomConf end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Passes the pattern, the repeat flag and whether the call is idle (callState 0) to
     * startAlarm. A missing singleton or a rejected pattern returns BC_ERR_ARGUMENT; no link
     * returns BC_ERR_NO_LINK.
     */
    public int requestBcStartAlarm(byte pattern, boolean repeatFlag) {
        int result=CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcStartAlarm begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  alarmType:" + pattern + " repeatFlag:" + repeatFlag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcStartAlarm mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcStartAlarm mFormatApi = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (this.linkState != 3) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (!cmdFormat.checkStartAlarmReq(pattern)) {
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {
            controller.startAlarm(pattern, repeatFlag, this.getCallState() == 0);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcStartAlarm end]");
            }
        }
        return result;
    }

    /**
     * Dispatches on code: 1 unblocks voice tx, 2 starts periodic statistics, 3 turns on both voice
     * paths, 4 sets the upward gain and 5 applies gain level 5 through the message processor.
     * Unknown codes, and cases that only report a hint because the link is down, still return
     * BC_OK. BC_ERR_ARGUMENT comes only from a missing controller or a null path in codes 4 and 5.
     */
    public int requestBcStartTest(int code, int index, int param) {
        int result=CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[requestBcStartTest begin]");
        }

        if(controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcStartTest mBtMain = null");
            }
        } else {

            if (code == 1) {
                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getUpwardPath() != null) {
                    controller.getBtConn().getUpwardPath().setTxBlocked(false);
                    this.listener.reportTestResult("voice unblock");
                } else {
                    this.listener.reportTestResult("make conversation state to start test");
                }
            } else if (code == 2) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "requestBcStartTest show data exchange");
                }
                // statsStopped is cleared before the what=100, arg1=1 message is posted 1000 ms
                // later.
                this.statsStopped = false;
                this.listener.reportTestResult("show statistics - started");
                Message statsMsg = handler.obtainMessage(100, 1, 0);
                handler.sendMessageDelayed(statsMsg, 1000L);
            } else if (code == 3) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "requestBcStartTest voice on");
                }

                // getState() == 3 is the connection's own state and is checked separately from
                // linkState.
                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getState() == 3) {
                    if (!controller.getBtConn().isDownwardOpen()) {
                        controller.getBtConn().openDownwardPath();
                    }

                    controller.getBtConn().openUpwardPath();
                    this.listener.reportTestResult("voice tx/rx on");
                } else {
                    this.listener.reportTestResult("connect bt link");
                }
            } else if (code == 4) {
                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getState() == 3) {
                    if (controller.getBtConn().isUpwardOpen()) {
                        if (controller.getBtConn().getUpwardPath() == null) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "requestBcStartTest upward = null");
                            }
                            return result;
                        }
                        // index is read as a percentage: 150 gives 1.5f, which is applied to both
                        // the normal and the greeting gain.
                        float upwardGain = index / 100.0f;
                        controller.getBtConn().getUpwardPath().setNormalGain(upwardGain);
                        controller.getBtConn().getUpwardPath().setGreetingGain(upwardGain);
                    }
                } else {
                    this.listener.reportTestResult("connect bt link");
                }
            } else if (code == 5) {
                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getState() == 3) {
                    if (controller.getBtConn().isDownwardOpen()) {
                        if (controller.getBtConn().getDownwardTrack() == null) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "requestBcStartTest downward = null");
                            }
                            return result;
                        }
                        // index is passed unchanged; it is not scaled as it is for code 4.
                        controller.getMsgProc().applyGainLevel(5, index);
                    }
                } else {
                    this.listener.reportTestResult("connect bt link");
                }
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[requestBcStartTest end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Makes no link check; stopping is forwarded whenever a controller exists.
     */
    public void requestBcStopAlarm() {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcStopAlarm begin]");
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcStopAlarm mBtMain = null");
            }

        } else {
            controller.stopAlarm();
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcStopAlarm end]");
            }

        }
    }

    /**
     * Mirrors requestBcStartTest for codes 1 to 3 and returns BC_OK for every code once a
     * controller exists. Code 2 only sets statsStopped and posts no message.
     */
    public int requestBcStopTest(int code, int index, int param) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[requestBcStopTest begin]");
        }
        int result=CommonDefine.BC_OK;
        if (controller == null) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcStopTest mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {

            if (code == 1) {
                // Statistics are reported before the tx sequence number and counters are reset, so
                // the result shows the values from the finished test.
                this.reportTestStats();
                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getUpwardPath() != null) {
                    controller.getBtConn().getUpwardPath().setTxBlocked(true);
                    PacketStats.resetVoiceTxSeqNo();
                    PacketStats.resetVoiceTxPktCount();
                    PacketStats.resetVoiceTxByteCount();
                    this.listener.reportTestResult("voice block & init var");
                } else {
                    this.listener.reportTestResult("make conversation state to stop test");
                }
            } else if (code == 2) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "requestBcStopTest not show data exchange");
                }

                this.listener.reportTestResult("show statistics - stopped");
                this.statsStopped = true;
            } else if (code == 3) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "requestBcStartTest voice off");
                }

                if (controller != null && controller.getBtConn() != null && controller.getBtConn().getState() == 3) {
                    // index picks what to stop: 0 blocks upward transmission, 1 closes the upward
                    // path and 2 closes the downward path; other values do nothing.
                    if (index == 0) {
                        controller.getBtConn().getUpwardPath().setTxBlocked(true);
                    } else if (index == 1) {
                        controller.getBtConn().closeUpwardPath();
                        this.listener.reportTestResult("voice tx off");
                    } else if (index == 2) {
                        controller.getBtConn().closeDownwardPath();
                        this.listener.reportTestResult("voice rx off");
                    }
                } else {
                    this.listener.reportTestResult("connect bt link");
                }
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[requestBcStopTest end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Sends 70 and the mode byte after checkReservedParam. Every failure, including a rejected
     * mode, returns BC_ERR_NO_LINK.
     */
    public int requestBcTelNumReg(byte mode) {
        int result = CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcTelNumReg begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  mode:" + mode);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcTelNumReg mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcTestCommit mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else if (!cmdFormat.checkReservedParam(mode)) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "para check error");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 70;
            cmd2editparam[1] = mode;
            controller.sendControlTx(2, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcTelNumReg end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Builds 68, testCode, the parameter length as two bytes with the high byte first, then one
     * byte per parameter character. Example: a 300-character string gives 1 and 44 for the length
     * (300 >>> 8 = 1, 300 & 255 = 44) and a command length of 304.
     */
    public int requestBcTestCommit(byte testCode, String testParams) {
        int result=CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcTestCommit begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  testType:" + testCode + " testParameters:" + testParams);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcTestCommit mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcTestCommit mFormatApi = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }
            result=CommonDefine.BC_ERR_NO_LINK;
        } else {
            int testParamLength = 0;
            // A null testParams is treated as an empty parameter, which gives a 4-byte command.
            if (testParams != null) {
                testParamLength = testParams.length();
            } else {
                testParamLength = 0;
            }
            if (!cmdFormat.checkTestCommitReq(testCode, testParamLength)) {
                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "para check error");
                }
                result=CommonDefine.BC_ERR_ARGUMENT;
            } else {
                // Starts past the four header bytes; each copied character then advances it by
                // one.
                int cmdLen = 4;

                // 1010 bytes leave room for 1006 parameter characters after the four header bytes.
                byte[] cmd2editparam = new byte[1010];
                cmd2editparam[0] = 68;
                cmd2editparam[1] = testCode;
                cmd2editparam[2] = (byte) (testParamLength >>> 8);
                cmd2editparam[3] = (byte) (testParamLength & 255);

                for (int i = 0; i < testParamLength; ++i) {
                    // The cast keeps only the low 8 bits of each char.
                    cmd2editparam[cmdLen] = (byte) testParams.charAt(i);
                    ++cmdLen;
                }
                controller.sendControlTx(cmdLen, cmd2editparam);

                if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "[requestBcTestCommit end]");
                }
                result=CommonDefine.BC_OK;
            }
        }
        return result;
    }

    /**
     * Sends two bytes, 67 and the flag as 1 or 0. The array has 20 bytes, but only the first two
     * are counted.
     */
    public int requestBcTestConf(boolean flag) {
        int result=CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcTestConf begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  testFlag:" + flag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcTestConf mBtMain = null");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else {

            byte[] cmd2editparam = new byte[20];
            cmd2editparam[0] = 67;
            cmd2editparam[1] = (byte) (flag ? 1 : 0);
            controller.sendControlTx(2, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcTestConf end]");
            }
        }
        return result;
    }

    /**
     * Checks linkState before the controller, so a missing link reports BC_ERR_NO_LINK even
     * without a controller. The resource id is validated and then handed to
     * controller.startVmGreeting; no command byte is sent here.
     */
    public int requestBcVmGreetStart(int resID) {
        int result=CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcVmGreetStart begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  resId:" + resID);
        }

        if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVmGreetStart mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVmGreetStart mFormatApi = null");
            }

        } else if (!cmdFormat.checkVmGreetStartReq(resID)) {
            result=CommonDefine.BC_ERR_ARGUMENT;

        } else {

            controller.startVmGreeting(resID);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcVmGreetStart end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Stops only when the upward path reports an active greeting. BC_OK is returned either way
     * once the controller, connection and upward path exist, so calling it with no greeting
     * running has no effect.
     */
    public int requestBcVmGreetStop(boolean talkFlag) {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcVmGreetStop begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  talkFlag:" + talkFlag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVmGreetStop mBtMain = null");
            }

        } else if (controller.getBtConn() == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVmGreetStop BTConn = null");
            }

        } else if (controller.getBtConn().getUpwardPath() == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVmGreetStop UpwardProc = null");
            }

        } else {

            if (controller.getBtConn().getUpwardPath().isVmGreetingActive()) {
                controller.stopVmGreeting(talkFlag);
            }

            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcVmGreetStop end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * For voicemail recording, the device first receives 35 with 1; other record types skip the
     * command. In both cases the controller starts the local recording. A missing singleton or a
     * rejected type or file name returns BC_ERR_ARGUMENT.
     */
    public int requestBcVoiceRecStart(byte recordType, String fileName) {
        int result=CommonDefine.BC_ERR_ARGUMENT;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcVoiceRecStart begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  recordType:" + recordType + " fileName:" + fileName);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVoiceRecStart mBtMain = null");
            }

        } else if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVoiceRecStart mFormatApi = null");
            }

        } else if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else if (!cmdFormat.checkVmVoiceRecStartReq(recordType, fileName)) {

        } else {

            if (recordType == CommonDefine.RECORD_VOICEMAIL) {
                byte[] cmd2editparam = new byte[10];
                cmd2editparam[0] = 35;
                cmd2editparam[1] = 1;
                controller.sendControlTx(2, cmd2editparam);
            }

            controller.startVoiceRec(recordType, fileName);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcVoiceRecStart end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * Sends 35 with 0 only while the controller reports voicemail recording, which pairs it with
     * the 35 and 1 sent at start. stopVoiceRec runs for every record type, and no link check is
     * made.
     */
    public int requestBcVoiceRecStop(boolean talkFlag) {
        int result=CommonDefine.BC_OK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[requestBcVoiceRecStop begin]");
        }

        if (DebugFlags.paramLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "  talkFlag:" + talkFlag);
        }

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "requestBcVoiceRecStop mBtMain = null");
            }

            result=CommonDefine.BC_ERR_NO_LINK;
        } else {

            if (controller.isVmailRecording()) {

                byte[] cmd2editparam = new byte[10];
                cmd2editparam[0] = 35;
                cmd2editparam[1] = 0;
                controller.sendControlTx(2, cmd2editparam);
            }

            controller.stopVoiceRec(talkFlag);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[requestBcVoiceRecStop end]");
            }
        }
        return result;
    }

    /**
     * When relReqFromBtr is set, the call is cleaned up locally first: audio released and state
     * set to 0. The one-byte command 20 is then sent only with linkState 3 and a connection;
     * otherwise the result is BC_ERR_NO_LINK.
     */
    public int responseBcRelease() {
        int result=CommonDefine.BC_ERR_NO_LINK;
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "[responseBcRelease begin]");
        }

        if (this.getRelReqFromBTRInProgress()) {
            this.setBTAlarmBlockFlag(true);
            this.setRelReqWithProgIndTrue(false);
            controller.releaseAudio();
            this.setCallState((byte) 0);
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "sending rel rsp of previous call");
        }

        if (this.linkState != 3) {
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no link exists");
            }

        } else if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "responseBcRelease mBtMain = null");
            }

        } else if (controller.getBtConn() == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "responseBcRelease getBTConn = null");
            }

        } else {

            byte[] cmd2editparam = new byte[10];
            cmd2editparam[0] = 20;
            controller.sendControlTx(1, cmd2editparam);
            if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "[responseBcRelease end]");
            }
            result=CommonDefine.BC_OK;
        }
        return result;
    }

    /**
     * With DEBUG on, the log reads indexes 0 and 1 of the out-level and out-step arrays and of the
     * in-level array, so each needs two entries. The arrays are then passed unchanged to
     * controller.setGains.
     */
    public int setAudioGain(float[] a_audioOutLevel, float[] a_audioOutStep, float[] a_audioInLevel) {
        int result=CommonDefine.BC_OK;
        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "setAudioGain mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "audio gain: ear=" + a_audioOutLevel[0] + "," + a_audioOutStep[0] + " spk=" + a_audioOutLevel[1] + "," + a_audioOutStep[1] + " mic=" + a_audioInLevel[0] + " vmg=" + a_audioInLevel[1]);
            }

            controller.setGains(a_audioOutLevel, a_audioOutStep, a_audioInLevel);
        }
        return result;
    }

    /**
     * Lifting the block also clears the message processor history when a controller and processor
     * exist. Setting the block leaves the history alone.
     */
    public void setBTAlarmBlockFlag(boolean blockAlarms) {
        this.btAlarmBlock = blockAlarms;
        if (!blockAlarms && controller != null && controller.getMsgProc() != null) {
            controller.getMsgProc().clearHistory();
        }

    }

    /**
     * Stores the listener, then fetches the CmdFormat singleton and initializes it with this
     * instance, the context, the listener and the shared handler. cmdFormat becomes non-null only
     * here, so commands that need it fail until this runs.
     */
    public void setBTComListener(BTComListener listener) {
        this.listener = listener;
        cmdFormat = CmdFormat.getInstance();
        if (cmdFormat == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "setBTComListener: CmdFormat getInstance is null");
            }

        } else {
            cmdFormat.initialize(instance, this.context, this.listener, handler);
        }
    }

    /**
     * Moving from a non-idle state into 1 or 3 first releases the previous call's resources. For
     * example, going from 1 to 3 releases audio before the state becomes 3, while going from 0 to
     * 1 releases nothing. Entering 0 lifts the alarm block and clears message history.
     */
    public void setCallState(byte a_callState) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Call state : " + this.callState + "->" + a_callState);
        }

        if (this.callState != 0 && (a_callState == 3 || a_callState == 1)) {
            this.releasePreviousResources();
        }

        this.callState = a_callState;
        if (this.callState == 0) {
            this.setBTAlarmBlockFlag(false);
        }

    }

    public void setMuteState(boolean muteFlag) {
        this.muteState = muteFlag;
    }

    public void setRelReqFromBTRInProgress(boolean relReqFromBtr) {
        this.relReqFromBtr = relReqFromBtr;
    }

    public void setRelReqFromSMPInProgress(boolean relReqFromSmp) {
        this.relReqFromSmp = relReqFromSmp;
    }

    public void setRelReqWithProgIndTrue(boolean relReqWithProgInd) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "mRelReqWithProgIndTrue = " + relReqWithProgInd);
        }

        this.relReqWithProgInd = relReqWithProgInd;
    }

    public int testBcSetUuid(boolean spptRole, boolean spptBigEndian, boolean hfRole, boolean hfBigEndian) {
        if (DebugFlags.traceLog && Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "testBcSet");
        }
        int result=CommonDefine.BC_OK;

        if (controller == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "testBcSetUuid mBtMain = null");
            }
            result=CommonDefine.BC_ERR_ARGUMENT;
        } else {
            controller.setTestFlag(spptRole);
        }
        return result;
    }

    /**
     * The use getters report the choices stored by requestBcInitialize, not whether the effect
     * exists. Combine them with aecAvailable, nsAvailable and agcAvailable.
     */
    public boolean useAec() {
        return this.aecUse;
    }

    public boolean useAgc() {
        return this.agcUse;
    }

    public boolean useManualGain() {
        return this.manualGainUse;
    }

    public boolean useNs() {
        return this.nsUse;
    }
}
