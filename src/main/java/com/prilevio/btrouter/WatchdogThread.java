/*
 * Runs a looper thread whose Handler, published through WriteWatchdog.handler, releases the
 * Bluetooth connection once a socket write has been blocked over 2000 ms. That field stays null
 * until this thread has called Looper.prepare, which lets the no-argument Handler bind to its
 * looper.
 */
package com.prilevio.btrouter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class WatchdogThread extends Thread {
    final WriteWatchdog owner;

    WatchdogThread(WriteWatchdog owner) {
        this.owner = owner;
    }


    @Override
    public void run() {
        Looper.prepare();
        WriteWatchdog.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Clearing the blocked flag before forceBTConnRelease keeps a later message
                    // from releasing again for the same write.
                    case 1:
                        if (owner.isWriteBlocked()) {
                            long elapsedTime = owner.tracker.getTxElapsed();
                            if (elapsedTime > 2000) {
                                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                                    Log.d("BTComS_Pvp", "bt socket write in progress");
                                WriteWatchdog.setWriteBlocked(false);
                                owner.btCom.forceBTConnRelease("BT Socket Write NO Return for " + elapsedTime + " MS");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Looper.loop();
    }
}
