/*
 * Debug helpers that write the current call stack, or every key and value of a Bundle, through
 * AppLog.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.os.Bundle;

import java.util.Set;

public class DebugLog {
    public static void logStackTrace() {
        StackTraceElement[] trace = new Exception().getStackTrace();
        // Index 0 is logStackTrace itself and index 1 is its caller, so the log starts at the
        // caller's caller.
        for (int i = 2; i < trace.length; ++i) {
            AppLog.logDebugWithArgs("elem :", trace[i]);
        }
    }

    public static void logBundle(Bundle bundle) {

        if (bundle == null) {
            AppLog.logDebug("bundle null");
        } else {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                AppLog.logDebug("bundle " + key + " = " + bundle.get(key));
            }
        }
    }
}
