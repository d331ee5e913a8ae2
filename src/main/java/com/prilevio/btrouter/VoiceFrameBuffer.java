/*
 * Collects up to 3000 voice frames of 160 16-bit samples for each direction in memory and writes
 * them as one mixed little-endian PCM stream when stop() is called. enqueueRx and enqueueTx each
 * copy a frame into their own sample array at a running frame index and mark that frame filled.
 * When one side trails the other by more than 20 frames, the trailing side jumps forward to the
 * leading index. saveFrames then averages frames present on both sides, copies one-sided frames
 * and zeroes empty ones. Nothing reaches the file before stop(), and frames arriving after an
 * index reaches 3000 are dropped.
 */
package com.prilevio.btrouter;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class VoiceFrameBuffer {
    private RandomAccessFile file = null;

    private final int frameCount  = 3000;  // 60-seconds
    /**
     * Each frame holds 160 samples (8000 / 50), so 3000 frames hold 480000 samples, which is 60
     * seconds at 8000 samples per second.
     */
    private final int sampleCapacity = frameCount * 8000 / 50;

    /**
     * Two bytes per sample gives 960000 bytes, enough to hold every frame at once.
     */
    private byte[] byteBuffer = new byte[sampleCapacity*2];
    private short[] rxSamples = new short[sampleCapacity], txSamples = new short[sampleCapacity];
    /**
     * Indexed by frame number, so only the first frameCount entries are ever read or set.
     */
    private boolean[] rxFilled = new boolean[sampleCapacity], txFilled = new boolean[sampleCapacity];

    /**
     * Next frame slot for each direction; each enqueue advances only its own index by one.
     */
    private int rxIndex = 0, txIndex = 0;
    /**
     * Last frameNo passed in; it is only shown in verbose logs.
     */
    private int rxSeq = 0, txSeq = 0;

    /*CTOR*/
    VoiceFrameBuffer(RandomAccessFile file, int rxSeqNo, int txSeqNo) {
        // A null file is accepted; writeToFile then skips the write.
        this.file = file;

        // clear states
        for (int i=0;i<frameCount;i++) {
            rxFilled[i] = false;
            txFilled[i] = false;
        }

        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
            Log.d("BTComS_Pvp", "vm started");
        }
    }

    /**
     * Writes the first length bytes at the file's current position. An IOException is logged and
     * swallowed, so callers cannot tell that the write failed.
     */
    private void writeToFile(RandomAccessFile file, byte[] samples, int length) {
        if (DebugFlags.verbose) Log.d("BTComS_Pvp", "write len=" + length);

        if (file != null) {
            try {
                file.write(samples, 0, length);
            }
            catch (IOException e) {
                if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                    Log.e("BTComS_Pvp", "write failed", e);
            }
        }
        if (DebugFlags.verbose) Log.d("BTComS_Pvp", "write end");
    }

    /**
     * Frames are written as 16-bit little-endian samples. Output stops after the last frame with
     * any data, so trailing unfilled frames are not written. When no frame is filled, lastFrame
     * stays 0 and one silent frame (320 bytes) is still written.
     */
    private void saveFrames() {
        int lastFrame = 0;

        if (DebugFlags.verbose) Log.d("BTComS_Pvp", "save vm start");

        for (int i=0;i<frameCount;i++) {
            // Frame i starts at byte i*320, so frame 2 starts at byte 640.
            int base = i*160*2;

            // When both sides are present, the two samples are averaged. The sum is computed in
            // int, so 32767 + 32767 = 65534 halves to 32767 without overflow, and rx 1000 with tx
            // -3000 gives -1000.
            if (rxFilled[i] && txFilled[i]) {
                for (int j=0;j<160;j++) {
                    // channel mix
                    short sum = (short) ((rxSamples[j+160*i] + txSamples[j+160*i]) / 2);
                    // Low byte first: -1000 (0xFC18) is stored as 0x18, then 0xFC.
                    byteBuffer[j*2+base] = (byte)(sum & 0xff);
                    byteBuffer[j*2+base+1] = (byte)((sum>>>8) & 0xff);
                }
                lastFrame = i;
            }
            else if (!rxFilled[i] && !txFilled[i]) {
                for (int j=0;j<320;j++) {
                    byteBuffer[j+base] = 0;
                }

                // not updating lastFrame when both are not filled
                // to keep from redundant silence from unneeded frame to the next received voice
            }
            else {
                // When only one side is present, its samples are copied without halving.
                if ( rxFilled[i] ) {
                    for (int j=0;j<160;j++) {
                        short sa = rxSamples[j+160*i];
                        byteBuffer[j*2+base] = (byte)(sa & 0xff);
                        byteBuffer[j*2+base+1] = (byte)((sa>>>8) & 0xff);
                    }
                } else {
                    for (int j=0;j<160;j++) {
                        short sa = txSamples[j+160*i];
                        byteBuffer[j*2+base] = (byte)(sa & 0xff);
                        byteBuffer[j*2+base+1] = (byte)((sa>>>8) & 0xff);
                    }
                }

                lastFrame = i;
            }
        }
        // For example, lastFrame 149 writes 150 frames = 48000 bytes = 3 seconds.
        int length = (lastFrame+1) * 320;
        writeToFile(file, byteBuffer, length);

        if (DebugFlags.verbose) Log.d("BTComS_Pvp", "save vm end " + length + " (" + (lastFrame+1) + ")");
    }

    /**
     * Each call writes all buffered frames from the file's current position, so a second call
     * appends them again.
     */
    public void stop() {
        // write the buffered frames to the file.
        saveFrames();

        if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
            Log.d("BTComS_Pvp", "vm ended");
        }
    }

    /**
     * Does nothing when DebugFlags.txDisabled is set or all 3000 slots are used. received must
     * hold at most 160 samples: a longer array spills into the next slot or throws past the end,
     * and a shorter one leaves the rest of the slot as it was.
     */
    public void enqueueTx(short[] received, int frameNo) {
        if (DebugFlags.txDisabled) return;

        int sampleIndex;

        if (txIndex < frameCount) {
            if (DebugFlags.verbose) Log.v("BTComS_Pvp", "TEST: set tx old_seq=" + txSeq + " new_seq=" + frameNo +
                                                                                         " idx tx=" + txIndex +
                                                                                         " rx=" + rxIndex);

            // Resync rule: if rx is ahead by more than 20 frames, tx jumps to it. With tx 25 and
            // rx 50, the gap of 25 moves tx to 50, and slots 25 to 49 stay unfilled on tx, so
            // saveFrames writes rx alone there.
            if (rxIndex > txIndex && (rxIndex - txIndex) > 20) {
                if (DebugFlags.verbose) Log.d("BTComS_Pvp", "TEST: idx tx=" + txIndex + " -> " + rxIndex);
                txIndex = rxIndex;
            }
            // A jump to the end of a full rx side leaves no slot, so the frame is dropped.
            if (txIndex >= frameCount) {
                return;
            }

            sampleIndex = txIndex * 160;
            System.arraycopy(received, 0, txSamples, sampleIndex, received.length);
            txFilled[txIndex] = true;

            txSeq = frameNo;
            ++txIndex;
        }
    }

    /**
     * Mirror of enqueueTx for the received side, without the disable flag; the same 160-sample
     * limit applies.
     */
    public void enqueueRx(short[] received, int frameNo) {
        int sampleIndex;

        if (rxIndex < frameCount) {
            if (DebugFlags.verbose) Log.v("BTComS_Pvp", "TEST: set rx old_seq=" + rxSeq + " new_seq=" + frameNo +
                                                                                         " idx tx=" + txIndex +
                                                                                         " rx=" + rxIndex);

            // Same resync rule with the roles swapped: rx jumps to tx when tx leads by more than
            // 20 frames.
            if (txIndex > rxIndex && (txIndex - rxIndex) > 20) {
                if (DebugFlags.verbose) Log.d("BTComS_Pvp", "TEST: idx rx=" + rxIndex + " -> " + txIndex);
                rxIndex = txIndex;
            }
            if (rxIndex >= frameCount) {
                return;
            }

            sampleIndex = rxIndex * 160;
            System.arraycopy(received, 0, rxSamples, sampleIndex, received.length);
            rxFilled[rxIndex] = true;

            rxSeq = frameNo;
            ++rxIndex;
        }
    }

}
