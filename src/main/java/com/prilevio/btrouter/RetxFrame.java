/*
 * One pending outgoing frame: type, tag set from a retry count, sequence number and a payload
 * copy; RetxQueue reuses these objects, refilling them through fill and assigning seq separately.
 */
package com.prilevio.btrouter;

public class RetxFrame {
    byte type;
    int tag;
    byte seq;
    int payloadLength;
    byte[] payload = null;

    public byte getType() {
        return type;
    }
    public void setType(byte t) { type = t;}
    public void fill(byte type, int retryCount, long time, int payloadLength, byte[] payload) {
        setType(type); setTag(retryCount);setPayloadLength(payloadLength);setPayload(payloadLength, payload);
    }

    public void setTag(int t) {tag = t;}

    public void setPayload(int payloadLength, byte[] payload) {
        // Copies only the first payloadLength bytes into a new array, so payload must hold at
        // least that many; zero leaves null.
        if (payloadLength != 0) {
            this.payload = new byte[payloadLength];
            System.arraycopy(payload, 0, this.payload, 0, payloadLength);
        } else {
            this.payload = null;
        }
    }
    public byte getSeq() {
        return seq;
    }
    public void setSeq(byte s) {seq = s;}

    public void setPayloadLength(int length) {
        payloadLength = length;
    }

    public int getTag() {return tag;}

    public int getPayloadLength() {return payloadLength;}

    public byte[] getPayload() {return payload;}
}
