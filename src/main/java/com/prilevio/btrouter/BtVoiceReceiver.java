/*
 * Receives a byte stream from a Bluetooth link, splits it into voice and command packets, turns
 * voice packets into 16-bit PCM that is scaled and written to an AudioTrack, and hands command
 * packets to the main Handler. onVoiceData appends each read to one shared receive buffer, scans
 * it for complete, checksum-valid packets and then compacts it, so leftover partial packets wait
 * for the next read. A single shared instance is used: init must run first (it supplies the
 * Context and Handler), setAudioTrack with a track starts a session and setAudioTrack with null
 * ends it. The class also keeps volume-to-gain tables per output device, an RSSI history that
 * toggles a low-signal state, and a received-byte counter for a no-voice timeout.
 */
package com.prilevio.btrouter;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class BtVoiceReceiver {

    /**
     * Created eagerly, so every caller of getInstance shares the same buffers, flags and gain
     * tables.
     */
    private static BtVoiceReceiver instance = new BtVoiceReceiver();

    public static BtVoiceReceiver getInstance()
    {
        return instance;
    }

    private Context context = null;
    private Handler handler = null;
    private PvBluetoothController callback = null;
    private AudioTrack audioTrack = null;
    /**
     * Volatile because setAudioTrack writes it while the thread calling onVoiceData reads it for
     * every frame.
     */
    private volatile boolean playing = false;
    private boolean paused = false;
    private boolean skipping = false;

    private boolean lowBtLevel = false;

    /**
     * Subtracted from every decoded magnitude in decodeSample; with 0x21 the byte 0xFF decodes to
     * exactly 0.
     */
    private static short decodeOffset = 0x21;

    /**
     * Row index into gainTable, switched between the earpiece and speaker rows as the speakerphone
     * state changes.
     */
    private int       deviceType           = 0;
    /**
     * Two device rows of seven levels each; volume level n reads column n-1, and level 0 is
     * extrapolated below column 0.
     */
    private float [][] gainTable            = new float [2][7];

    /**
     * <pre>内部状態変数の初期化
     *  　この時点でAudioTrackは初期化されていない
     *
     * </pre>
     */
    public void init(Context context,Handler handler,PvBluetoothController callback)
    {
        // Only stores references and clears the drop counters and the active flag; setAudioTrack,
        // setGainTable and armBtCheck dereference context and handler, so this must run before
        // them.
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        this.discardFrames = 0;
        this.discardBthFrames = 0;
        setActive(false);

    }

    AudioManager audioManager = null;
    private boolean speakerOn = false;

    private int bufferSize = 0;
    /**
     * With null it ends the session; with a track it resets counters and flags, computes gain from
     * the current call volume, starts playback and arms the activity checks.
     */
    public void setAudioTrack(AudioTrack value,int param_bufferSize)
    {
        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
            Log.d("BTComS_Pvp", "set audio " + (value != null));
        }
        bufferSize = param_bufferSize;
        // The stored buffer size is updated even on this stop path, although only the start path
        // uses it.
        if( value == null )
        {
            playing = false;
            if(audioTrack != null) {
                // The track is flushed and stopped before release, and the field is cleared so
                // later frames skip the write.
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            // Disarming the check and clearing the active flag keeps the timeout logic from
            // running against a finished session.
            stopBtCheck();
            resetState();
        }
        else
        {
            audioTrack = value;
            // Flushing drops anything still queued from before, so playback starts with only the
            // silence below or new frames.
            audioTrack.flush();
            if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                Log.d("BTComS_Pvp", "play");
            }

            // pre-fill the track with silence on these devices
            if ((DebugFlags.isFirstPrefillModel() ||  DebugFlags.isSecondPrefillModel() || DebugFlags.isThirdPrefillModel()
            ) ) {
                if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                    Log.d("BTComS_Pvp", "write " + bufferSize + " " + (bufferSize / (20 * 16)));
                }
                if( audioTrack != null ) {
                    for (int i = 0; i < 160; i++) {
                        pcmFrame[i] = 0;
                    }
                    // One 160-sample block of silence per 320 bytes of buffer, e.g. bufferSize
                    // 3200 writes 10 blocks before play().
                    for (int i = 0; i < (bufferSize / (20*16)); i++) {
                        audioTrack.write(pcmFrame, 0, 160);
                    }
                }
            }

            if( audioTrack != null ) {
                audioTrack.play();
            }

            if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                Log.d("BTComS_Pvp", "start down");
            }
            // Counters and the expected sequence number start over, so the first packet of a
            // session is checked against a fresh expectation.
            PacketStats.resetVoiceRxByteCount();
            PacketStats.resetVoiceRxPktCount();
            PacketStats.resetVoiceExpSeqNo();
            lowBtLevel = false;
            // Set before playing, which lets the read thread use it.
            audioManager =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // audioManager is assigned before playing becomes true because onVoiceData calls
            // syncSpeakerState only while playing.
            playing = true;
            paused = false;
            skipping = false;

            speakerOn = false;

            // Starting on the earpiece row with speakerOn false means the first frame seen with
            // the speakerphone on reports a change and switches to the speaker row.
            deviceType = CommonDefine.ODEV_IDX_EARPIECE;

            AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int nowVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Initial gain follows the voice-call stream's current level on the earpiece row.
            applyGainLevel(max,nowVolume);

            // armBtCheck marks the check ready and posts message 102 after 100 ms; startRxState
            // then turns on the timeout check and posts 103.
            armBtCheck();
            startRxState();
        }
    }


    /**
     * Maps a volume level to manualGain through gainTable for the current deviceType, filling
     * default values when that row is still all zero and capping the result at the model's limit.
     */
    public void applyGainLevel(int max, int currentLevel) {

        // Any out-of-range pair falls back to level = max, at most the table's top level 7.
        if(max < 0 || max > 7 || currentLevel < 0 || currentLevel > 7) {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
                String msg = "setCurAudioGain error max="+max+" cur="+currentLevel+" dev="+deviceType;
                Log.e("BTComS_Pvp", msg);
            }
            // For example, max 15 with current 9 becomes level 7.
            currentLevel=Math.min(max, 7);
        }

        // テーブルが0のままならデフォルト値をセットする
        int x=0;
        // The loop leaves x at 7 only when every entry of the current row is zero; then the
        // defaults are written into both rows.
        for(x=0; x < 7; x++){
            if (gainTable[deviceType][x] != 0) {
                break;
            }
        }
        if(x >= 7) {
            setDefaultGain();
        }

        // 音量設定値からテーブルを参照して補正後の値を取得する
        float _calcGain = 0;
        // Level 0 steps one table interval below column 0; with the defaults, 0.0 minus (0.25
        // minus 0.0) gives -0.25.
        if(currentLevel == 0)
        {
            float firstStep = gainTable[deviceType][1] - gainTable[deviceType][0];
            _calcGain = gainTable[deviceType][0] - firstStep;
        }
        else
        {
            // For example, level 3 reads column 2, which is 0.35 in the default table.
            _calcGain = gainTable[deviceType][currentLevel-1];
        }

        // A limit of 0 means this model has no cap.
        float gainLimit = getGainLimit();

        // 上限値の登録
        if(gainLimit != 0 && _calcGain > gainLimit) {
            _calcGain = gainLimit;
        }
        // Stored for onVoiceData, which applies it to samples only when the controller reports
        // manual gain in use.
        manualGain = _calcGain;
    }

    /**
     * Set by onVoiceData after a slow AudioTrack write; the frames it counts are decoded but never
     * played or recorded.
     */
    private int discardFrames = 0;
    /**
     * Set from outside through setDiscardBthFrames; the frames it counts are dropped before gain
     * is applied.
     */
    private int discardBthFrames = 0;

    /**
     *  モニタ出力の無効/有効設定
     *
     * @param value  true = enabled
     */
    private boolean monitoring = false;
    /**
     * Monitoring output only takes effect while playing and while vmail recording is off, since
     * recording takes precedence.
     */
    public void setMonitoring(boolean value)
    {
        monitoring = value;
    }


    private RandomAccessFile vmailFile = null;
    private boolean vmailRecording = false;

    /**
     * The file is written from onVoiceData with no synchronization; recording stops being
     * effective when either the flag is false or the file is null.
     */
    public void setVmailRecording(boolean value,RandomAccessFile file)
    {
        vmailRecording = value;
        vmailFile = file;
    }

    /**
     * 6640 bytes hold exactly 40 voice packets of 166 bytes; a read that would overflow it clears
     * the whole buffer.
     */
    private byte [] rxBuffer = new byte [6640];  // rx data buffer
    private int rxBufferLength = 0;

    /**
     * A ring of ten command slots of 1032 bytes each, so a slot handed to the Handler is reused
     * only after ten more commands; the index is static.
     */
    private byte [][] cmdBuffers = new byte [10][1032];
    private static int cmdBufferIndex = 0;

    private byte [] voiceFrame = new byte [160];

    /**
     * Reused for every frame and also as the silence block for pre-filling the track.
     */
    private short [] pcmFrame = new short [160];
    /**
     * Holds one frame as 320 little-endian bytes for the vmail file.
     */
    private byte [] vmailFrame = new byte [320];


    private int gainSampleCount = 0;
    /**
     * 250 slots match the 250-packet interval at which the averages are logged and the count is
     * reset.
     */
    private int [] gainSamples = new int [250];

    //Voice Data handler
    //データハンドラに渡されたバッファを内部バッファにコピーしてパケットを解析する
    public void onVoiceData(byte [] readBuffer,int voiceDataSize,long eventTime)
    {
        // Appends the new bytes, then repeatedly scans the buffer for VOC and CMD packets, plays
        // or records each voice frame, dispatches each command, and removes everything up to the
        // end of the last complete packet.
        int voiceSeqNo = 0;
        int cmdSeqNo = 0;

        boolean processed = false;

        PacketStats.addTotalRxBytes(voiceDataSize);

        // On overflow the buffered bytes and this read are all discarded, so any partial packet in
        // them is lost.
        if( rxBufferLength + voiceDataSize > rxBuffer.length )
        {
            PacketStats.addBufferClear(1);
            if( Log.isLoggable("BTComS_Pvp", Log.ERROR) ) {
                String str = "Buffer Range Over, Clear All. " + PacketStats.getBufferClear() + " times. " + rxBufferLength + " + " + voiceDataSize + " > " + rxBuffer.length;
                Log.e("BTComS_Pvp", str);
            }
            rxBufferLength = 0;
            return;
        }
        System.arraycopy(readBuffer, 0, rxBuffer,rxBufferLength, voiceDataSize);
        rxBufferLength += voiceDataSize;

        //notify解析
        do{
            // The scan repeats only while the previous pass handled at least one packet.
            processed = false; // assume nothing processed
            // Bytes before offset are removed after the pass; if no packet completes, nothing is
            // removed and unmatched bytes stay until a later packet follows them or the buffer
            // overflows.
            int offset = 0;    // end of the last complete packet

            for( int i = 0; i < rxBufferLength; i++ ) {
                int dataOffset;
                int dataLength;
                int cmdOffset;
                int cmdLength;
                // A VOC packet is three header bytes, a sequence byte, 160 payload bytes and two
                // checksum bytes, 166 in all.
                if( i + 166 <= rxBufferLength &&
                        rxBuffer[i + 0] == 'V' &&
                        rxBuffer[i + 1] == 'O' &&
                        rxBuffer[i + 2] == 'C' ) {
                    // VOC packet: header, seq, 160 byte payload, checksum (166 bytes)

                    // verify checksum
                    if(!Crc16.isValid(rxBuffer, i + 3, 163)) {
                        // The check covers 163 bytes from the sequence byte through the two
                        // checksum bytes; on failure scanning resumes at the next byte, so a
                        // header inside the bad packet can still match.
                        PacketStats.addVoiceCksumErr(1);

                        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                            Log.d("BTComS_Pvp", "                  voc cksum err " + PacketStats.getVoiceCksumErr());
                        }
                        continue;
                    }

                    // get sequence number (0~255 range)
                    if (rxBuffer[i + 3] < 0) {
                        // Bytes are signed, so for example -3 becomes 253.
                        voiceSeqNo = rxBuffer[i + 3] + 256;
                    }
                    else {
                        voiceSeqNo = rxBuffer[i + 3];
                    }

                    // A mismatch is only counted; the packet is still played.
                    if (PacketStats.getVoiceExpSeqNo() != voiceSeqNo) {
                        PacketStats.addVoiceSeqErr(1);

                        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                            Log.d("BTComS_Pvp", "                  voc seq err tot:" +
                                    PacketStats.getVoiceSeqErr() +
                                    " exp:" +
                                    PacketStats.getVoiceExpSeqNo() +
                                    " rx:" +
                                    voiceSeqNo);
                        }
                    }
                    // Expectation resyncs to whatever arrived, e.g. expecting 10 and receiving 13
                    // counts one error and then expects 14; 255 wraps to 0.
                    PacketStats.setVoiceExpSeqNo((voiceSeqNo + 1) % 256);

                    // set good packet data
                    offset = i + 166;
                    dataOffset = i + 4;
                    dataLength = 160;
                    // The loop's increment then lands on the first byte after this packet.
                    i = offset - 1; // continue scanning after this packet
                    cmdLength = 0;
                    cmdOffset = 0;
                }
                else if( i + 6 >= rxBufferLength ||
                        rxBuffer[i + 0] != 'C' ||
                        rxBuffer[i + 1] != 'M' ||
                        rxBuffer[i + 2] != 'D' ) {
                    // Neither header starts here, or fewer than seven bytes remain; both lengths
                    // stay zero and the scan moves one byte on.
                    dataLength = 0;
                    dataOffset = 0;
                    cmdLength = 0;
                    cmdOffset = 0;
                }
                else {
                    // get payload data length from header
                    cmdLength = (rxBuffer[i + 5] < 0 ? rxBuffer[i + 5] + 256 : rxBuffer[i + 5]) | (rxBuffer[i + 4] << 8);

                    // payload must fit in a command buffer
                    if( cmdLength < 0 || cmdLength > cmdBuffers[cmdBufferIndex].length ) {
                        // Length is big-endian from bytes i+4 and i+5, e.g. 0x01 0x04 gives 260; a
                        // high byte of 0x80 or more makes it negative, and a negative length or
                        // one over 1032 skips this header.
                        continue;
                    }

                    // rcv buffer does not have complete packet, keep in buffer for next read
                    if( i + 6 + cmdLength + 2 > rxBufferLength ) {
                        // A complete packet needs six header bytes, the payload and two checksum
                        // bytes, e.g. 18 bytes from i for length 10.
                        continue;
                    }

                    // verify checksum
                    if(!Crc16.isValid(rxBuffer, i + 3, cmdLength + 5)) {
                        // The checked span is cmdLength plus 5 bytes: sequence, two length bytes,
                        // payload and checksum.
                        PacketStats.addCmdCksumErr(1);
                        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                            Log.d("BTComS_Pvp", "cmd cksum err " + PacketStats.getCmdCksumErr());
                        }
                        continue;
                    }

                    // get sequence number (0~255 range)
                    if (rxBuffer[i + 3] < 0) {
                        cmdSeqNo = rxBuffer[i + 3] + 256;
                    }
                    else {
                        cmdSeqNo = rxBuffer[i + 3];
                    }
                    PacketStats.getCmdExpSeqNo();
                    // Command sequence numbers are not compared; the expectation is simply set to
                    // the next value.
                    PacketStats.setCmdExpSeqNo((cmdSeqNo + 1) % 256);

                    // set good packet data
                    cmdOffset = i + 6;
                    offset = i + 6 + cmdLength + 2;  // header + ... + CRC16
                    dataLength = 0;
                    dataOffset = 0;
                    i = offset - 1; // continue scanning after this packet
                }
                if( dataLength != 0 ) // voice packet data
                {
                    // The payload is copied out because the receive buffer is compacted after the
                    // scan.
                    System.arraycopy(rxBuffer,dataOffset,voiceFrame,0,160);
                    processed = true;

                    PacketStats.addTotalRxPkts(1);
                    PacketStats.addVoiceRxPktsCount(1);
                    PacketStats.addVoiceRxBytes(166);


                    //-------------------------------------------------------------//
                    if ((DebugFlags.traceRx) && voiceSeqNo % 50 == 0) {
                        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                            Log.d("BTComS_Pvp",SystemClock.elapsedRealtime()+" : Rx Voice Seq="+voiceSeqNo);
                        }
                    }

                    //-------------------------------------------------------------//

                    if( PacketStats.getVoiceRxPkts() % 250 == 0 ) {
                        // Every 250th voice packet the count is logged, with the average peak
                        // level of the sampled frames when gain logging is on.
                        if( DebugFlags.logRxCount ){
                            if (DebugFlags.logGainStats) {
                                if( gainSampleCount != 0 ) {
                                    int total = 0;
                                    for( int j = 0; j < gainSampleCount; j++ )
                                        total += gainSamples [j];
                                    total /= gainSampleCount;

                                    if( Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                                        Log.d("BTComS_Pvp", "rx voc cnt: " + PacketStats.getVoiceRxPkts() + " gain: " + total);
                                    }
                                    gainSampleCount = 0;
                                }
                                else {
                                    if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                                        Log.d("BTComS_Pvp", "rx voc cnt: " + PacketStats.getVoiceRxPkts());
                                    }
                                }
                            }
                            else {
                                if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
                                    Log.d("BTComS_Pvp", "rx voc cnt: " + PacketStats.getVoiceRxPkts());
                                }
                            }
                        }
                    }

                    if (Log.isLoggable("BluetoothSocket.cpp", Log.VERBOSE)) {
                        String star = "VoiceDecoding seq=%03d";
                        Log.v("BluetoothSocket.cpp",String.format(Locale.JAPAN,SystemClock.elapsedRealtime() +" : "+star,voiceSeqNo));
                    }


                    // Each payload byte expands to one 16-bit sample through decodeSample.
                    for(int j = 0; j < 160; j++) {
                        pcmFrame[j] = decodeSample(voiceFrame[j]);
                    }


                    // A speakerphone change only moves deviceType to the other gain row;
                    // manualGain keeps its value until applyGainLevel runs again.
                    if( playing && syncSpeakerState()) {
                        if(isSpeakerOn()){
                            setDeviceType(2);
                        }else{
                            setDeviceType(0);
                        }
                    }

                    // Computed for every frame, but stored only when gain logging is enabled and
                    // slots remain.
                    int avgPeakLevel = averagePeakLevel(pcmFrame);
                    if(DebugFlags.logGainStats) {
                        if (gainSampleCount < gainSamples.length) {
                            gainSamples[gainSampleCount++] = avgPeakLevel;
                        }
                    }


                    // A frame counted here is decoded but not scaled, played, recorded or
                    // monitored.
                    if( discardFrames > 0 ) {
                        discardFrames--;
                        if(Log.isLoggable("BTComS_Pvp", Log.VERBOSE)) {
                            Log.v("BTComS_Pvp", "discard voice frame " + discardFrames);
                        }
                    }
                    else {
                        if(discardBthFrames > 0) {
                            discardBthFrames--;
                            if(Log.isLoggable("BTComS_Pvp", Log.VERBOSE)) {
                                Log.v("BTComS_Pvp", "discard bth voice frame " + discardBthFrames);
                            }
                            // Skips the rest of this frame; the scan continues after the packet.
                            continue;
                        }

                        // ↓は設定値を動的にに適応させる
                        if(callback.getBtCom().useManualGain()) {
                            // The compound assignment casts the scaled value back to short for
                            // each sample.
                            for(int j = 0; j < 160; j++) {
                                pcmFrame[j] *= manualGain;
                            }
                        }

                        // Paused or skipping frames still mark progress, so the outer loop behaves
                        // as if they were handled.
                        if( isPaused() ){
                            processed = true;
                            continue;
                        }
                        if( isSkipping() ){
                            processed = true;
                            continue;
                        }

                        if(playing){
                            if(Log.isLoggable("BluetoothSocket.cpp",Log.VERBOSE)) {
                                String star = "BeforeWriteToSpeaker seq=%03d";
                                Log.v("BluetoothSocket.cpp",String.format(SystemClock.elapsedRealtime()+" : "+star,voiceSeqNo));
                            }

                            // The write time decides how many following frames to drop when the
                            // track blocks.
                            long br = SystemClock.elapsedRealtime();
                            if(audioTrack != null) {
                                audioTrack.write(pcmFrame, 0, 160);
                            }
                            long et = SystemClock.elapsedRealtime()-br;

                            if (et > 100) {  // if excessive block-write on audio track
                                // Counts one frame per 20 ms of write time beyond the first 20 ms,
                                // e.g. a 150 ms write drops the next 6 frames.
                                discardFrames = ((int) et - 20) / 20;
                                if( Log.isLoggable("BTComS_Pvp", Log.DEBUG))  {
                                    Log.d("BTComS_Pvp", "discard " + discardFrames + " voice frames");
                                }
                            }
                            else
                                discardFrames = 0;

                            if(Log.isLoggable("BluetoothSocket.cpp",Log.VERBOSE)) {
                                String star = "AfterWriteToSpeaker seq=%03d";
                                Log.v("BluetoothSocket.cpp",String.format(SystemClock.elapsedRealtime()+" : "+star,voiceSeqNo));
                            }
                        }
                        if(playing){
                            // Recording takes precedence, and the continue below means a recorded
                            // frame is never sent to the monitor.
                            if( isVmailRecording() ) {
                                // save incoming audio to vmail file if recording
                                if( vmailFile != null) {

                                    // convert samples to little endian bytes
                                    for(int j = 0; j < 160; j++) {
                                        // Each sample becomes low byte then high byte, e.g. -2
                                        // becomes 0xFE, 0xFF.
                                        vmailFrame[j*2 + 0] = (byte) (pcmFrame[j] & 0xff);
                                        vmailFrame[j*2 + 1] = (byte) ((pcmFrame[j] >>> 8) & 0xff);
                                    }

                                    try {
                                        vmailFile.write(vmailFrame, 0, 320);
                                    } catch (IOException e) {
                                        if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
                                            Log.e("BTComS_Pvp", "vmail write failed", e);
                                        }
                                    }
                                }
                                continue;
                            }

                            else if( isMonitoring() ) {
                                // send incoming audio to the monitor if it is set up
                                if( callback != null ) {
                                    // when controller is there
                                    if (callback.getVmemoWriter() != null) {
                                        // The monitor receives the shared pcmFrame array, which
                                        // the next frame overwrites.
                                        callback.getVmemoWriter().enqueueRx(pcmFrame, voiceSeqNo);
                                    }
                                }
                            }
                        }
                    }
                }

                else if( cmdLength != 0 ) // cmd packet data
                {
                    // The payload goes into the current ring slot, which is the object handed to
                    // the Handler below.
                    System.arraycopy(rxBuffer, cmdOffset, cmdBuffers[cmdBufferIndex], 0, cmdLength);
                    processed = true;

                    PacketStats.addTotalRxPkts(1);
                    PacketStats.addCmdRxPkts(1);
                    PacketStats.addCmdRxBytes(cmdLength + 8);

                    // we have a complete command, dispatch it immediately to main handler
                    // for processing

                    int cmdType = cmdBuffers[cmdBufferIndex][0];
                    // Only first bytes from -127 to -1 (0x81 to 0xFF) are accepted; others are
                    // logged and dropped without an ack or a slot advance.
                    if(cmdType < -127 || cmdType > -1)
                    {
                        String out = String.format("unknown cmd seq:%d len:%d : %02x %02x %02x",cmdSeqNo, cmdLength, cmdBuffers[cmdBufferIndex][0],cmdBuffers[cmdBufferIndex][1],cmdBuffers[cmdBufferIndex][2]);
                        if( Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
                            Log.e("BTComS_Pvp",out);
                        }
                        continue;	// skip this packet, don't send to main handler
                    }
                    else
                    {
                        // This response is acknowledged only when tracing is on and is not passed
                        // through the duplicate filter.
                        if (cmdType == -47) {
                            // PHS status response
                            if (DebugFlags.traceRx) {
                                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                                    Log.d("BTComS_Pvp", SystemClock.elapsedRealtime()+" : Rx PHS_STATUS_RSP");
                                }
                                sendAck((byte)cmdSeqNo, cmdBuffers[cmdBufferIndex][0]);
                            }
                        } else if (cmdType != -1) {

                            // The ack is sent before filtering, so a repeated command is still
                            // acknowledged even when it is then dropped.
                            sendAck((byte)cmdSeqNo, cmdBuffers[cmdBufferIndex][0]);

                            // Commands the filter rejects are not dispatched; accepted ones are
                            // recorded so a repeat with the same type and sequence can be caught.
                            if( !callback.commandFilter.accept(cmdBuffers[cmdBufferIndex][0],(byte)cmdSeqNo)) {
                                continue;
                            }else{
                                callback.commandFilter.record(cmdBuffers[cmdBufferIndex][0],(byte)cmdSeqNo);
                            }
                        } else {
                            // layer2 data
                            if(!callback.layer2Buffer.headMatches(cmdBuffers[cmdBufferIndex][2],cmdBuffers[cmdBufferIndex][1])){
                                // Layer-2 data that does not match the queue head is dropped but
                                // still counts as progress.
                                processed = true;
                                continue;
                            }else{
                                // The matched head entry is removed, and message 101 is posted
                                // when more entries are still queued.
                                callback.layer2Buffer.discardHead();
                                if(callback.layer2Buffer.size()>0) {
                                    Message layer2Message = handler.obtainMessage(101, 1, 0);
                                    handler.sendMessage(layer2Message);
                                }
                            }
                        }

                        if(DebugFlags.logCommands)	 {
                            String str = String.format("rx cmd seq:%d len:%d : %02x %02x %02x",cmdSeqNo, cmdLength, cmdBuffers[cmdBufferIndex][0],cmdBuffers[cmdBufferIndex][1],cmdBuffers[cmdBufferIndex][2]);
                            if( Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
                                Log.e("BTComS_Pvp",str);
                            }
                        }
                        if( DebugFlags.logCommands) {
                            PacketLog.hexDump(cmdLength, cmdBuffers[cmdBufferIndex]);
                        }
                        // send phs command to main for process
                        handler.obtainMessage(2, cmdSeqNo, cmdLength, cmdBuffers[cmdBufferIndex]).sendToTarget();
                        // Advancing after each dispatch means a slot is overwritten only after ten
                        // more commands, so the Handler must finish with it before then.
                        cmdBufferIndex = (cmdBufferIndex + 1) % 10;
                    }
                }
            }

            // Shifts the unscanned tail to the front; with offset 0 this copies the buffer onto
            // itself and keeps its length.
            System.arraycopy(rxBuffer, offset, rxBuffer, 0, rxBufferLength - offset);	// compact
            rxBufferLength -= offset;

        }while(processed);

    }



    /**
     * Expands one byte to a signed 16-bit sample: invert it, take bit 7 as sign, the next three
     * bits as segment and the low four as step, then build the magnitude and subtract
     * decodeOffset.
     */
    private short decodeSample(byte sample)
    {
        int i, j, sign;
        byte segu, segl;
        short tmp;

        // Example: byte 0x00 inverts to 0xFF, giving sign negative, segment 7 and step 15.
        sample = (byte) ~sample;
        sign = 0;
        if ((sample & 0x80) != 0) {
            sample &= ~0x80;
            sign = -1;
        }

        segu = (byte) ((sample & 0xf0) >> 4);
        segu += 5;
        segl = (byte) (sample & 0x0F);

        // For that example segu is 12, so j is 4096, i is 15 shifted by 8 (3840), and the extra
        // bit 1 shifted by 7 adds 128.
        j = 1 << segu;
        i = segl << (segu - 4);

        // 3840 | 4096 | 128 is 8064; minus 33 gives 8031, returned as -8031.
        tmp = (short) (i | j | (1 << (segu-5)));

        tmp -= decodeOffset;

        tmp = (short) ((sign == 0) ? tmp : -tmp);

        return tmp;
    }

    // 0: earpiece, 2: speaker
    public void setDeviceType(int devices) {

        // Values other than 0 and 2 leave deviceType unchanged.
        if(devices == 0) {
            deviceType = CommonDefine.ODEV_IDX_EARPIECE;
        }
        else if(devices == 2) {
            deviceType = CommonDefine.ODEV_IDX_SPEAKER;
        }
    }

    /**
     * The ack payload is 127, the sequence and the command byte, sent through the controller as
     * type 3; nothing is sent when no controller is set.
     */
    private void sendAck(byte seq, byte cmd) {
        byte [] data = {127, seq, cmd};
        if(callback != null) {
            callback.sendControlTx(3, data);
        }
    }

    /**
     * Copies a 2 by 7 table into the existing arrays, so tbl must have at least that shape, then
     * recomputes manualGain from the current call volume; needs init first.
     */
    public void setGainTable(float[][] tbl) {
        int i,j;

        for(i=0; i<2; i++) {
            for(j=0; j<7; j++) {
                gainTable[i][j] = tbl[i][j];
            }
        }

        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int nowVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        applyGainLevel(max,nowVolume);
    }

    /**
     * Fills both rows with 0.0 at column 0 and 0.15 plus 0.1 per column after it, e.g. 0.25, 0.35
     * up to 0.75 at column 6.
     */
    public void setDefaultGain()
    {
        if( Log.isLoggable("BTComS_Pvp", Log.ERROR) ) {
            Log.e("BTComS_Pvp", "set default odev gain");
        }

        // initialize gain table to default setting
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 7; j++ ){
                float val = j==0? 0.0f : 0.15f;
                gainTable[i][j] = val + (0.1f*j);
            }
        }
    }

    /**
     * Averages the peak absolute levels found across the first 160 samples, with a peak recorded
     * each time the level starts to fall.
     */
    public int averagePeakLevel(short [] buffer) {
        int i, valCount = 0, avgLevel = 0, peakVal = 0;
        int [] peakBuff = new int [160];
        int [] levelBuff = new int [160];

        // The negative branch reduces to minus the sample, e.g. -100 gives 100, so levelBuff holds
        // absolute values.
        for(i = 0; i < 160; i++) {
            if (buffer[i] < 0)
                levelBuff[i] = 0xffff - ((buffer[i] + 0xffff));
            else
                levelBuff[i] = buffer[i];
        }

        peakVal = levelBuff[0];

        // Example: levels 0, 5, 3, 8, 2 record peaks 5 and 8, averaging 6 by integer division; a
        // rise still in progress at the end is not recorded.
        for(i = 1; i < levelBuff.length; i++) {
            if(levelBuff[i - 1] < levelBuff[i]) {
                if( levelBuff[i] > peakVal) {
                    peakVal = levelBuff[i];
                }
            }
            else if(levelBuff[i - 1] > levelBuff[i]) {
                if(peakVal != 0) {
                    peakBuff[valCount] = peakVal;
                    valCount++;
                    peakVal = 0;
                }
            }
        }

        for(i = 0; i < valCount; i++) {
            avgLevel += peakBuff[i];
        }

        // With no recorded peak, such as an all-equal frame, the result is 0.
        if(valCount != 0)
            avgLevel /= valCount;

        return avgLevel;
    }


    private int historyCount = 0;

    //RSSIのチェック用にグローバルに持っておく
    private int [] rssiHistory = new int [30];

    /**
     * Collects 30 readings; on the 30th it compares the last with the first, clears the history
     * and may change the low-level state.
     */
    public void recordRssi(int rssi) {

        // check the history range and switch the low BT level state if condition matches

        int i = historyCount;
        boolean low = isLowBtLevel();

        if(i < 29) {
            rssiHistory[i] = rssi;
            historyCount++;
        }
        else {
            rssiHistory[i] = rssi;

            // Values between the two thresholds leave the low BT level state unchanged.
            int diff = rssiHistory[29] - rssiHistory [0];

            clearHistory();

            // Example: a first reading of 100 and a 30th of 10000 give 9900, which is at most
            // 12035 and sets the low state.
            if(diff <= 12035) {
                if(!low) {
                    updateLowBtLevel(true);
                }
            }
            else if(diff > 21663){
                if(low){
                    updateLowBtLevel(false);
                }
            }
        }
    }

    // track speakerphone state; true if it changed since last call
    private boolean syncSpeakerState() {

        // Needs audioManager, which is assigned only in setAudioTrack's start path.
        if(speakerOn != audioManager.isSpeakerphoneOn()) {
            speakerOn = !speakerOn;
            return true;
        }
        return false;
    }

    private void updateLowBtLevel(boolean value) {

        // The Handler hears about the state (message 4, arg1 4, arg2 1 or 0) only when it actually
        // changes.
        if(lowBtLevel != value) {
            handler.obtainMessage(4, 4, value ? 1 : 0).sendToTarget();
            lowBtLevel = value;
        }
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * The next n decoded frames are dropped before gain and playback.
     */
    public void setDiscardBthFrames(int n) {
        discardBthFrames = n;

        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG))  {
            Log.d("BTComS_Pvp", "discard " + discardBthFrames + " bth voice frames");
        }
    }

    public void setSkipping(boolean value) {
        skipping = value;
    }

    private boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    /**
     * The posted message 102 reaches the Handler 100 ms later; the ready flag is raised first.
     */
    public void armBtCheck() {
        setReady(true);
        Message msg = handler.obtainMessage(102,0,0);
        handler.sendMessageDelayed(msg, 20 * 5);
    }

    public void setReady(boolean value) {
        ready = value;
    }

    /**
     * Only clears the ready flag; a 102 message already posted is not removed here.
     */
    public void stopBtCheck() {
        if( Log.isLoggable("BTComS_Pvp", Log.DEBUG) ) {
            Log.d("BTComS_Pvp", "bt check stop");
        }
        setReady(false);
    }

    /**
     * Zeroing the array as well as the count makes the next comparison use only new readings.
     */
    public void clearHistory()
    {
        for(int i = 0; i < rssiHistory.length; i++) {
            rssiHistory[i] = 0;
        }
        historyCount = 0;
    }

    /**
     * The byte counter baseline is taken now, so checkBtActivity counts only voice bytes received
     * after the session starts.
     */
    private void startRxState()
    {
        setActive(true);
        silentSeconds = 0;
        lastBtCount = getBtCounter();
        // send message to main thread
        handler.obtainMessage(103, 0, 0).sendToTarget();
    }

    private boolean active = false; 	// enable/disable voice rx timeout check
    private int lastBtCount = 0; 	        // last bt data byte count
    private int silentSeconds = 0;  	// count of seconds with no voice data


    private void setActive(boolean value) {
        active = value;
    }



    /**
     * Certain models cap the gain; 0 from every other model means no cap in applyGainLevel.
     */
    private float getGainLimit() {
        float maxGain = 0.0f;
        if (DebugFlags.isFirstHighLimitModel()) {
            maxGain = 3.95f;
        } else if (DebugFlags.isFirstLowLimitModel()) {
            maxGain = 3.8f;
        } else if (DebugFlags.isSecondHighLimitModel()) {
            maxGain = 3.95f;
        } else if (DebugFlags.isSecondLowLimitModel()) {
            maxGain = 3.8f;
        }

        return maxGain;
    }

    private float manualGain = 1.0f;
    /**
     * Turns off the timeout check and zeroes its counters; it does not reset the packet
     * statistics.
     */
    public void resetState()
    {
        setActive(false);
        silentSeconds = 0;
        lastBtCount = 0;
    }


    /**
     * onVoiceData adds 166 to this count for each valid voice packet.
     */
    private int getBtCounter()
    {
        return PacketStats.getVoiceRxBytes();
    }


    private boolean isLowBtLevel()
    {
        return lowBtLevel;
    }
    private boolean isVmailRecording()
    {
        return vmailRecording;
    }
    private boolean isMonitoring()
    {
        return monitoring;
    }
    private boolean isSpeakerOn()
    {
        return speakerOn;
    }
    private boolean isPaused()
    {
        return paused;
    }
    private boolean isSkipping()
    {
        return skipping;
    }
    public boolean isActive()
    {
        return active;
    }

    /**
     * Compares the voice byte count with the last call's value; new bytes reset the silent count,
     * otherwise it rises, e.g. nine silent calls in a row still return true and the tenth returns
     * false.
     */
    public boolean checkBtActivity()
    {
        boolean btActive = false;

        boolean newActive = getBtCounter() > lastBtCount;
        lastBtCount = getBtCounter();

        if( newActive ) {
            // reset timeout count on voice receive
            silentSeconds = 0;
            btActive = true;
        }
        else {
            // up timeout count
            if (++silentSeconds < 10) {
                btActive = true;
            }

            if( Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
                Log.d("BTComS_Pvp", "no voice from bt-router for " + silentSeconds + " seconds !!!");
            }
        }

        return  btActive;
    }



}
