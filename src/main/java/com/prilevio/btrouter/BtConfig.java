/*
 * Plain static fields with no locking, so any code can flip these switches at run time and the
 * change is global.
 */
package com.prilevio.btrouter;

/**
 * Static switches of BTComHandler and ConfSyncInfo. Logging starts off and the audio mode poll is
 * not run.
 */
public class BtConfig {
    public static boolean logEnabled = false;
    public static boolean audioModeCheckEnabled = false;
    /**
     * Written by ConfSyncInfo.setD.
     */
    public static boolean confLogEnabled = false;
}
