/*
 * Mutable static flags and constant model checks shared by the whole library; none is final, so a
 * write anywhere changes behaviour everywhere at once.
 */
package com.prilevio.btrouter;

/**
 * Static debug switches of the router library. All logging switches start off and the model
 * checks answer false, so the library takes its normal path. The toggles are flipped by the key
 * sequences in BTCom.
 */
public class DebugFlags {
    public static boolean traceLog = false;
    public static boolean paramLog = false;
    public static boolean verboseLog = false;
    public static boolean verbose = false;
    public static boolean dumpTxFrames = false;
    public static boolean traceStatus = false;
    public static boolean traceRx = false;
    public static boolean logCommands = false;
    public static boolean logGainStats = false;
    public static boolean logRxCount = false;
    public static boolean txDisabled = false;
    public static boolean skipVmemoProcessing = false;
    /**
     * Written by MissedCallInfo.setD.
     */
    public static boolean enabled = false;
    public static boolean debugToggle0 = false;
    public static boolean debugToggle1 = false;
    public static boolean debugToggle5 = false;
    public static boolean extraToggle0 = false;
    /**
     * Integer debug levels; all start at 0, and nothing in this class changes them.
     */
    public static int rxDebug = 0;
    public static int txDebug = 0;
    public static int detailDebug = 0;

    /**
     * Widens a byte without sign extension: (byte) 0xF0, which is -16 as a signed byte, gives 240,
     * and -1 gives 255.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Handsets whose voice track is pre-filled with silence, and handsets whose gain is capped.
     * None is listed, so every handset takes the common path.
     */
    public static boolean isFirstPrefillModel() {
        return false;
    }

    public static boolean isSecondPrefillModel() {
        return false;
    }

    public static boolean isThirdPrefillModel() {
        return false;
    }

    public static boolean isFirstHighLimitModel() {
        return false;
    }

    public static boolean isFirstLowLimitModel() {
        return false;
    }

    public static boolean isSecondHighLimitModel() {
        return false;
    }

    public static boolean isSecondLowLimitModel() {
        return false;
    }
}
