/*
 * Singleton holding the write-blocked flag plus the controller and BTCom references its watchdog
 * thread reads; start stores those references, clears the flag and launches the thread only on the
 * first call.
 */
package com.prilevio.btrouter;

import android.os.Handler;

public class WriteWatchdog {
    private static WriteWatchdog instance = new WriteWatchdog();
    public static Handler handler = null;
    private static boolean writeBlocked = false;
    private WatchdogThread watchdog = null;
    BTCom btCom = null;
    PvBluetoothController tracker = null;
    public static WriteWatchdog getInstance() {
        return instance;
    }

    public static void setWriteBlocked(boolean t) {
        writeBlocked = t;
    }

    final boolean isWriteBlocked() {
        return writeBlocked;
    }


    public void start(Handler periodicHandler, PvBluetoothController tracker, BTCom btCom) {
        this.tracker = tracker;
        this.btCom = btCom;
        setWriteBlocked(false);
        // Later calls keep the running thread and only replace the references.
        if (watchdog == null) {
            watchdog = new WatchdogThread(this);
            watchdog.start();
        }
    }
}
