/*
 * Fixed ring of 30 reusable RetxFrame slots in FIFO order: push fills the tail slot, peek returns
 * the head or null, and pop or discardHead move past it. allocate must run once before push or
 * reset, because the slots start as null. setHeadSeq and headMatches act on the head only, the
 * latter needing a nonzero payload length, equal type and equal seq.
 */
package com.prilevio.btrouter;

import android.util.Log;

public class RetxQueue {
    private RetxFrame[] frames = new RetxFrame[30];
    private int head = 0;
    private int tail = 0;
    private int count = 0;
    public synchronized int size() {
        return count;
    }
    /**
     * Stores seq as the head frame's seq. If the queue is empty, this is logged as an error and
     * the whole queue is reset.
     */
    public void setHeadSeq(byte seq) {
        RetxFrame h = peek();
        if (h == null) {
            if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
                Log.e("BTComS_Pvp", "l2: fail to get retx data3");
            reset();
            return;
        }
        h.setSeq(seq);
    }
    public boolean headMatches(byte cmdType, byte sno) {
        RetxFrame h = peek();
        return h != null
                && h.getPayloadLength() != 0
                && h.getType() == cmdType
                && h.getSeq() == sno;
    }
    public synchronized boolean push(byte type, int retryCount, long time, int payloadLength, byte[] payload) {
        // A full ring keeps its frames: when count is 30, tail is the head's slot.
        if (count == frames.length) {
            return false;
        }
        frames[tail].fill(type, retryCount, time, payloadLength, payload);
        // Indices wrap modulo 30, e.g. tail 29 becomes 0.
        tail =  (tail+1) % frames.length;
        count++;
        return true;
    }
    public synchronized void pop() {
        if (count == 0) return;
        // Zeroing the length marks the slot unused; its payload array stays until a later fill
        // replaces it.
        frames[head].setPayloadLength(0);
        head =  (head+1) % frames.length;
        count--;
        return;
    }
    public boolean offer(byte type, int retryCount, long time, int payloadLength, byte[] payload) {
        return push(type, retryCount, time, payloadLength, payload);
    }
    public void allocate() {
        for (int i = 0; i < 30; i++) {
            frames[i] = new RetxFrame();
        }
    }
    /**
     * Empties the queue at once while keeping the slot objects, so allocate is not needed again.
     */
    public void reset() {
        head = 0; tail = 0; count = 0;
        for (int i = 0; i < 30; i++)
            frames[i].setPayloadLength(0);
    }
    public RetxFrame peek() {
        return (count == 0)? null : frames[head];
    }
    public void discardHead() {
        pop();
    }
}
