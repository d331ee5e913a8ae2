/*
 * Process-wide packet counters for a link with separate voice and command channels, held in static
 * fields so every caller shares one set. Receive and transmit paths call the add methods to
 * accumulate bytes, packets and errors, and the set methods to record sequence numbers. logStats
 * reads everything back through the getters for a debug dump. Nothing here is synchronized or
 * bounded, so each int wraps silently on overflow.
 */
package com.prilevio.btrouter;

import android.util.Log;

public class PacketStats {
	
	/**
	 * Totals across both channels; the add methods accept any int, including negatives, and simply
	 * sum it in.
	 */
	private static int totalRxBytes = 0;
	private static int totalRxPkts = 0;
	
	private static int voiceRxPkts = 0;
	private static int voiceRxBytes = 0;

	private static int cmdRxPkts = 0;
	private static int cmdRxBytes = 0;

	/**
	 * Count of buffer clears, reported beside the receive totals in logStats.
	 */
	private static int bufferClear = 0;
	
	private static int voiceSeqErr = 0;
	private static int voiceCksumErr = 0;

	private static int cmdSeqErr = 0;
	private static int cmdCksumErr = 0;
		
	/**
	 * Next receive sequence numbers expected on each channel; callers store them with the set
	 * methods, and only the reset methods return them to zero.
	 */
	private static int voiceExpSeqNo = 0;
	private static int cmdExpSeqNo = 0;
	
	/**
	 * Transmit-side command counters; the sequence number is stored verbatim by setCmdTxSeqNo,
	 * with no range check.
	 */
	private static int cmdTxSeqNo = 0;
	private static int cmdTxBytes = 0;
	private static int cmdTxPkts = 0;
	
	private static int voiceTxBytes = 0;
	private static int voiceTxPkts = 0;
	private static int voiceTxSeqNo = 0;

	/**
	 * Each reset method writes a verbose trace only when DebugFlags.verbose is set, then zeroes
	 * one field.
	 */
	public static void resetVoiceTxSeqNo() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initVocTxSeqNo");
		voiceTxSeqNo = 0;
	}
	
	/**
	 * Only the four sequence numbers return to zero here; byte, packet and error counts keep their
	 * values. Voice byte and packet counts have their own reset methods, while totals, command
	 * counts, buffer clears and error counts have none in this class.
	 */
	public static void resetAllCounters() {
		resetCmdTxSeqNo();
		resetCmdExpSeqNo();
		resetVoiceTxSeqNo();
		resetVoiceExpSeqNo();
	}
	
	/**
	 * Builds and writes seven lines only when the tag is loggable at DEBUG, so string
	 * concatenation is skipped otherwise. Each value is read separately through its getter when
	 * the line is built.
	 */
	public static void logStats() {
		if (Log.isLoggable("BTComS_Pvp", Log.DEBUG)) {
			Log.d("BTComS_Pvp", "Total Rx Byte=" + getTotalRxBytes() + " Pkt=" +getTotalRxPkts() + " BufferClear=" + getBufferClear());
			Log.d("BTComS_Pvp", "Command Rx Byte=" + getCmdRxBytes() + " Pkt=" +getCmdRxPkts() + " SeqErr=" + getCmdSeqErr() + " CksumErr=" + getCmdCksumErr());
			Log.d("BTComS_Pvp", "        Tx Byte=" + getCmdTxBytes() + " Pkt=" + getCmdTxPkts());
			Log.d("BTComS_Pvp", "        Sequence expect=" + getCmdExpSeqNo() + " tx=" + getCmdTxSeqNo());
			Log.d("BTComS_Pvp", "Voice   Rx Byte=" + getVoiceRxBytes() + " Pkt=" + getVoiceRxPkts() + " SeqErr=" + getVoiceSeqErr() + " CksumErr=" + getVoiceCksumErr());
			Log.d("BTComS_Pvp", "        Tx Byte=" + getVoiceTxBytes() + " Pkt=" + getVoiceTxPkts());
			Log.d("BTComS_Pvp", "        Sequence expect=" + getVoiceExpSeqNo() + " tx=" + getVoiceTxSeqNo());
		}
	}
	
	public static int getTotalRxBytes() {
		return totalRxBytes;
	}
	
	/**
	 * Accumulates into the running total; for example, 100 followed by 28 leaves 128.
	 */
	public static void addTotalRxBytes(int rxBytes) {
		totalRxBytes += rxBytes;
	}
	
	public static int getVoiceRxBytes() {
		return voiceRxBytes;
	}
	
	public static void addVoiceRxBytes(int rxBytes) {
		voiceRxBytes += rxBytes;
	}
	
	public static void resetVoiceRxByteCount() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initVocRxByteCount");
		voiceRxBytes = 0;
	}

	public static void addCmdRxBytes(int rxBytes) {
		cmdRxBytes += rxBytes;
	}
	
	public static int getCmdRxBytes() {
		return cmdRxBytes;
	}

	public static void addTotalRxPkts(int pkts) {
		totalRxPkts += pkts;		
	}
	
	public static int getTotalRxPkts() {
		return totalRxPkts;
	}

	public static void addVoiceRxPktsCount(int pkts) {
		voiceRxPkts = voiceRxPkts + pkts;		
	}
	
	public static int getVoiceRxPkts() {
		return voiceRxPkts;
	}
	
	public static void resetVoiceRxPktCount() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initVocRxPktCount");
		voiceRxPkts = 0;
	}

	public static void addCmdRxPkts(int i) {
		cmdRxPkts += i;
	}

	public static void addBufferClear(int i) {
		bufferClear += i;
	}
	
	public static int getCmdRxPkts() {
		return cmdRxPkts;
	}

	public static void addVoiceSeqErr(int i) {
		voiceSeqErr += i;
	}

	public static int getBufferClear() {
		return bufferClear ;
	}

	public static void addVoiceCksumErr(int i) {
		voiceCksumErr += i;
	}

	public static int getVoiceSeqErr() {
		return voiceSeqErr;
	}

	public static void addCmdCksumErr(int i) {
		cmdCksumErr += i;
	}
	
	public static int getVoiceCksumErr() {
		return voiceCksumErr;
	}

	/**
	 * Overwrites the expected voice sequence number outright; unlike the add methods, nothing is
	 * accumulated.
	 */
	public static void setVoiceExpSeqNo(int i) {
		voiceExpSeqNo = i;
	}
	
	public static int getCmdSeqErr() {
		return cmdSeqErr;
	}

	public static void setCmdExpSeqNo(int i) {
		cmdExpSeqNo = i;		
	}
	
	public static int getCmdCksumErr() {
		return cmdCksumErr;
	}

	public static void addCmdTxPkts(int i) {
		cmdTxPkts += i;
	}
	
	public static int getVoiceExpSeqNo() {
		return voiceExpSeqNo;
	}

	public static void addCmdTxBytes(int i) {
		cmdTxBytes += i;
	}
	
	public static void resetVoiceExpSeqNo() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initExpVocSeqNo");
		voiceExpSeqNo = 0;
	}

	public static void setCmdTxSeqNo(int i) {
		cmdTxSeqNo = i;		
	}
	
	public static int getCmdExpSeqNo() {
		return cmdExpSeqNo;
	}

	public static void addVoiceTxPkts(int i) {
		voiceTxPkts += i;
	}	
	
	public static void resetCmdExpSeqNo() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initExpCmdSeqNo");
		cmdExpSeqNo = 0;
	}

	public static void addVoiceTxBytes(int i) {
		voiceTxBytes += i;
	}
	
	public static int getCmdTxPkts() {
		return cmdTxPkts;
	}

	public static void setVoiceTxSeqNo(int i) {
		voiceTxSeqNo = i;
	}
	
	public static int getCmdTxBytes() {
		return cmdTxBytes;
	}

	public static int getCmdTxSeqNo() {
		return cmdTxSeqNo;
	}
	
	public static void resetCmdTxSeqNo() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initCmdTxSeqNo");
		cmdTxSeqNo = 0;
	}
	
	public static int getVoiceTxPkts() {
		return voiceTxPkts;
	}

	public static void resetVoiceTxPktCount() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initVocTxPktCount");
		voiceTxPkts = 0;
	}
	
	public static int getVoiceTxBytes() {
		return voiceTxBytes;
	}	

	public static void resetVoiceTxByteCount() {
		if (DebugFlags.verbose) Log.v("BTComS_Pvp", "initVocTxByteCount");
		voiceTxBytes = 0;
	}

	public static int getVoiceTxSeqNo() {
		return voiceTxSeqNo;
	}
}
