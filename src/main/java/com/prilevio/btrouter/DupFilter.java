/*
 * Screens incoming packets for duplicates with ten DupEntry slots. accept returns false when a
 * live slot holds the same type and sequence number from under 3000 ms ago, and record stores a
 * pair in a free slot. init must run before any other method, since the array starts with null
 * slots.
 */
package com.prilevio.btrouter;

import android.os.SystemClock;
import android.util.Log;

public class DupFilter {
    private DupEntry[] entries = new DupEntry[10];

    public void clearAll() {
        for (int i = 0; i < 10; i++) {
            entries[i].clear();
        }
    }

    //accept new packet
    public boolean accept(byte type, byte sno) {
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; i < 10; i++) {
            if (entries[i].isEmpty())
                continue;
            if (entries[i].matches(type, sno, now))
                return false;
        }
        return true;
    }

    public void init() {
        for (int i = 0; i < 10; i++) {
            entries[i] = new DupEntry(this);
        }
    }

    public void record(byte type, byte sno) {
        long now = SystemClock.elapsedRealtime();
        int i = 0;

        for (i = 0; i < 10 ; i++) {
            if (entries[i].isEmpty())
                break;
        }
        // With no free slot, entries older than 3000 ms, or whose time is not before now, are
        // cleared and the search repeats; if all ten are still recent, the pair is not stored.
        if (i >= 10) {
            for (i = 0; i < 10 ; i++) {
                if (entries[i].isEmpty())
                    continue;

                if (now > entries[i].time) {
                    long dif = now - entries[i].time;
                    if (dif > 3000L) {
                        entries[i].clear();
                    }
                } else {
                    entries[i].clear();
                }
            }
            for (i = 0; i < 10 ; i++) {
                if (entries[i].isEmpty())
                    break;
            }
        }
        if (i < 10) {
            entries[i].set(type, sno, now);
        } else if (Log.isLoggable("BTComS_Pvp", Log.ERROR)) {
            Log.e("BTComS_Pvp", "dup: buffer full !");
        }
    }
}
