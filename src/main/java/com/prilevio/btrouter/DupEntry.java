/*
 * One slot remembering a packet's type, sequence number and store time; a time of zero marks it
 * free, and matches needs both values equal and under 3000 ms elapsed.
 */
package com.prilevio.btrouter;

class DupEntry {
    byte type;
    byte seq;
    long time;
    final DupFilter owner;

    DupEntry(DupFilter owner) {
        this.owner = owner;
    }
    public void clear() {
        type = 0; seq = 0; time = 0;
    }

    public void set(byte type, byte seq, long now) {
        this.type = type; this.seq  = seq; this.time  = now;
    }

    public boolean isEmpty() {
        return (time == 0);
    }

    public boolean matches(byte type, byte sno, long now) {
        return (this.type == type
                && this.seq == sno && ((now - time) < 3000L));
    }
}
