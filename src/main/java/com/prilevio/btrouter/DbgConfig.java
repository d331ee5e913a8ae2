/*
 * Global switches any class may set at run time; isDrainEnabled is a method, not a field, and
 * always answers true.
 */
package com.prilevio.btrouter;

/**
 * Static switches of VoiceUplink. Logging starts off, uplink frames go through the memo tap, and
 * stale microphone audio is drained after each unblock.
 */
public class DbgConfig {
    public static boolean voiceLog = false;
    public static boolean statsLog = false;
    public static boolean gainLog = false;
    public static boolean bypassUplinkProcessing = false;

    public static boolean isDrainEnabled() {
        return true;
    }
}
