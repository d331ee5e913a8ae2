/*
 * Turns packet command codes into names and writes receive, transmit and hex-dump lines to the
 * Android log under the BTComS_Pvp tag, each gated by Log.isLoggable. Received codes all have the
 * top bit set and transmitted codes have it clear, so rxCmdName and txCmdName keep separate tables
 * that logRx and logTx use to build their messages. Codes named l2_ack are never logged, and
 * phs_status codes go at VERBOSE rather than DEBUG.
 */
package com.prilevio.btrouter;

import android.util.Log;

public class PacketLog {
    /**
     * Maps any byte outside printable ASCII 0x20..0x7e to '.'; bytes 0x80 and above arrive
     * sign-extended as negative ints, so the first test catches them too.
     */
    private static int toPrintable(int ch) { return (ch < 0x20 || ch > 0x7e)? 0x2e : ch; }
    public static String rxCmdName(byte type) {
        String str = "";
        switch (type) {
            case (byte) 0x81: str += "ver_req"; break;
            case (byte) 0x82: str += "ver_rsp"; break;
            case (byte) 0x91: str += "origination_rsp"; break;
            case (byte) 0x92: str += "alerting"; break;
            case (byte) 0x93: str += "connected"; break;
            case (byte) 0x94: str += "term_call_ind"; break;
            case (byte) 0x95: str += "release_req"; break;
            case (byte) 0x96: str += "release_rsp"; break;
            case (byte) 0xa1: str += "center_vm"; break;
            case (byte) 0xb1: str += "overlap_call"; break;
            case (byte) 0xb2: str += "progress"; break;
            case (byte) 0xb3: str += "missed_call"; break;
            case (byte) 0xc1: str += "fota_query_rsp"; break;
            case (byte) 0xc2: str += "fota_dload_rsp"; break;
            case (byte) 0xd1: str += "phs_status_rsp"; break;
            case (byte) 0xd2: str += "phs_status_rpt"; break;
            case (byte) 0xd3: str += "conf_sync_rsp"; break;
            case (byte) 0xd4: str += "test_info_rpt"; break;
            case (byte) 0xd5: str += "reset_ind"; break;
            case (byte) 0xd6: str += "rom_conf_rsp"; break;
            case (byte) 0xd7: str += "rom_conf_rpt"; break;
            case (byte) 0xd8: str += "low_bat_ind"; break;
            case (byte) 0xd9: str += "telnum_reg_rsp"; break;
            case (byte) 0xda: str += "loc_conf_rsp"; break;
            case (byte) 0xdb: str += "phs_qual_rpt"; break;
            case (byte) 0xff: str += "l2_ack"; break;
            // Unknown codes print as a signed decimal byte, so 0xe0 shows as -32.
            default: str += "unknown cmd type:" + type;
        }
        return str;
    }
    public static void logRx(byte type, int seq, int param) {
        if (type == (byte)0xff) return;
        String str = "rx " + PacketLog.rxCmdName(type);
        if (type == (byte)0xd1) {
            if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
                Log.v("BTComS_Pvp", str);
        } else {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", str);
        }
    }
    public static void logTx(byte type, int seq, int param1, int param2) {
        if (type == (byte)0x7f) return;
        String str = "tx " + PacketLog.txCmdName(type);
        // The byte is widened to int here; it can equal 0x41 because the code is positive, unlike
        // receive codes, which need a (byte) cast.
        if (type == 0x41) {
            if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
                Log.v("BTComS_Pvp", str);
        } else {
            if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                Log.d("BTComS_Pvp", str);
        }
    }

    public static String txCmdName(byte type) {
        String str = "";
        switch (type) {
            case (byte) 0x11: str += "orig_call_req"; break;
            case  0x01:       str += "ver_req"; break;
            case (byte) 0x02: str += "ver_rsp"; break;
            case (byte) 0x12: str += "term_call_answer"; break;
            case (byte) 0x13: str += "release_req"; break;
            case (byte) 0x14: str += "release_rsp"; break;
            case (byte) 0x15: str += "alerting"; break;
            case (byte) 0x21: str += "call_hold"; break;
            case (byte) 0x22: str += "push_button"; break;
            case (byte) 0x23: str += "mute_sts"; break;
            case (byte) 0x31: str += "fota_query_req"; break;
            case (byte) 0x32: str += "fota_dload_req"; break;
            case (byte) 0x41: str += "phs_status_req"; break;
            case (byte) 0x42: str += "conf_sync_req"; break;
            case (byte) 0x43: str += "test_conf_req"; break;
            case (byte) 0x44: str += "test_commit_req"; break;
            case (byte) 0x45: str += "rom_conf_req"; break;
            case (byte) 0x46: str += "telnum_reg_req"; break;
            case (byte) 0x47: str += "loc_conf_req"; break;
            case (byte) 0x7f: str += "l2_ack"; break;
            default: str += "unknown cmd type:" + type;
        }
        return str;
    }
    /**
     * length is the number of bytes of val to dump. val must hold at least that many bytes, up
     * to the 320 cap.
     */
    public static void hexDump(int length, byte[] val) {
        // Bytes past 320 are not dumped, so at most 20 lines are logged.
        if (length > 320) {
            length = 320;
        }
        StringBuffer strBuffer = new StringBuffer();
        // Each pass emits one 16-byte line; a shorter tail ends the loop through break, and a
        // length of zero or less logs nothing.
        for (int i = 0; i < length; ) {
            if ((i + 16) <= length) {
                // %02x on a Byte prints two unsigned hex digits even for negative bytes, so 0xff
                // prints as ff; the two groups of eight are split by a double space.
                strBuffer.append(String.format("%02x %02x %02x %02x %02x %02x %02x %02x  %02x %02x %02x %02x %02x %02x %02x %02x : " +
                                "%c%c%c%c%c%c%c%c %c%c%c%c%c%c%c%c\n",
                        val[i + 0], val[i + 1], val[i + 2], val[i + 3],
                        val[i + 4], val[i + 5], val[i + 6], val[i + 7],
                        val[i + 8], val[i + 9], val[i + 10], val[i + 11],
                        val[i + 12], val[i + 13], val[i + 14], val[i + 15],
                        toPrintable(val[i+0]), toPrintable(val[i+1]), toPrintable(val[i+2]), toPrintable(val[i+3]),
                        toPrintable(val[i+4]), toPrintable(val[i+5]), toPrintable(val[i+6]), toPrintable(val[i+7]),
                        toPrintable(val[i+8]), toPrintable(val[i+9]), toPrintable(val[i+10]), toPrintable(val[i+11]),
                        toPrintable(val[i+12]), toPrintable(val[i+13]), toPrintable(val[i+14]), toPrintable(val[i+15])));
                i += 16;
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", strBuffer.toString());
                // Emptying the buffer after each logged line keeps every line separate.
                strBuffer.delete(0, strBuffer.length());
            } else {
                // Tail of fewer than 16 bytes, e.g. the last 4 of a 20-byte dump: hex and ASCII
                // are built apart so padding can go between them.
                StringBuffer asc = new StringBuffer();
                asc.append(": ");
                int count = 0;
                for (; i < length; i++) {
                    strBuffer.append(String.format("%02x ", val[i]));
                    asc.append(String.format("%c", toPrintable(val[i])));
                    if (++count == 8) {
                        strBuffer.append(" ");
                    }
                }

                // Supplies the group-separator space when the tail never reached its eighth byte.
                if (count < 8)
                    strBuffer.append(" ");

                // Three spaces per missing byte line the ': ' column up with full lines: for 4
                // bytes, 12 + 1 + 36 = 49 characters, as on a full line.
                for (; count < 16; count++) {
                    strBuffer.append(String.format("   "));
                }
                if (Log.isLoggable("BTComS_Pvp", Log.DEBUG))
                    Log.d("BTComS_Pvp", strBuffer.toString() + asc.toString());

                strBuffer.delete(0, strBuffer.length());
                strBuffer.delete(0, asc.length());
                break;
            }
        }
    }
}
