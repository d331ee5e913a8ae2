/*
 * Holds shared integer, short and byte constants: length limits, index counts, release cause
 * codes, and status and result codes. Most groups are small consecutive ranges. ConfSyncInfo uses
 * the first and last code of several groups as the bounds of its range checks, so adding a value
 * past an end or reordering a group changes which values those checks log. BTComHandler passes the
 * BT status codes to reportBtStatus.
 */
package com.prilevio.btrouter;

public class CommonDefine {
	/**
	 * Each IDX_MAX equals the number of indices before it (here 2 for 0 and 1), so it can size an
	 * array indexed by them; a new index needs a larger MAX.
	 */
	public static final int IDEV_IDX_MIC = 0;
	public static final int IDEV_IDX_VM_GREET = 1;
	public static final int IDEV_IDX_MAX = 2;

	/**
	 * Length limits; ConfSyncInfo compares the telephone number (13), model name (32), version
	 * (10) and air fail sequence (5) against these and only logs when a string is longer.
	 */
	public static final int MAX_TELNUM_LEN = 13;
	public static final int MAX_MODEL_NAME_LEN = 32;
	public static final int MAX_BD_ADDR_LEN = 17;
	public static final int MAX_VER_LEN = 10;
	public static final int MAX_PB_LEN = 32;
	public static final int MAX_CGCD_LEN = 32;
	public static final int MAX_FILE_LOC_LEN = 255;
	public static final int MAX_VMGREET_FNAME_LEN = 64;
	public static final int MAX_AIR_FAIL_SEQ_LEN = 5;

	/**
	 * Success is 0, and the error codes below are negative (-11, -12).
	 */
	public static final int BC_OK = 0;

	// Release causes (smartphone)
	public static final short REL_SMARTPHONE_NORMAL = 0x0000;
	public static final short REL_AUTO_CALL_DENY = 0x0002;
	public static final short REL_SAFE_DRIVE_MODE = 0x0003;
	public static final short REL_SAFE_DRIVE_MODE_VM = 0x0004;
	public static final short REL_SMARTPHONE_OTHER = 0x0063;

	// Release causes (network)
	public static final short REL_NETWORK_NORMAL = 0x0064;
	public static final short REL_OUT_OF_SVC = 0x0065;
	public static final short REL_CALL_LATER_LONG = 0x0066;
	public static final short REL_NO_SUBSCRIBER = 0x0067;
	public static final short REL_BUSY = 0x0068;
	public static final short REL_CALL_LATER_SHORT = 0x0069;
	public static final short REL_NO_REASON = 0x006A;
	public static final short REL_REJECT_ORIG_CALL = 0x006B;
	/**
	 * Network causes run from 0x0064 (100) to 0x00C7 (199), directly above the smartphone causes
	 * at 0x0000 to 0x0063 (0 to 99).
	 */
	public static final short REL_NETWORK_OTHER = 0x00C7;

	public static final int BC_ERR_NO_LINK = -11;
	public static final int BC_ERR_ARGUMENT = -12;

	// //////////////////////////////////////////////////////////////////////////////////////
	// BT status
	// ////////////////////////////////////////////////////////////////////////////////////
	public static final byte BT_S_NO_PAIRING = 0x00;
	/**
	 * BTComHandler reports CONNECTING for link state 2 and CONNECTED for 3, so those states equal
	 * their codes, while link state 0 is reported as DISCONNECTED (1).
	 */
	public static final byte BT_S_DISCONNECTED = 0x01;
	public static final byte BT_S_CONNECTING = 0x02;
	public static final byte BT_S_CONNECTED = 0x03;

	// //////////////////////////////////////////////////////////////////////////////////////
	// Test mode
	// ////////////////////////////////////////////////////////////////////////////////////
	public static final byte TEST_MODE_NONE = 0x00;
	/**
	 * Codes 0 to 3 bound the test mode check in ConfSyncInfo.
	 */
	public static final byte TEST_MODE_FORCED_HANDOFF = 0x01; // Forced
																// Handoff
	public static final byte TEST_MODE_HIGHSPEED_HANDOFF = 0x02; // High-speed
																	// Handoff
	public static final byte TEST_MODE_FOTA_URL = 0x03; // FOTA URL

	/**
	 * Inclusive bounds for the ConfSyncInfo checks: antenna -1 to 6, battery 0 to 4.
	 */
	public static final int MIN_ANT_LEVEL = -1;
	public static final int MAX_ANT_LEVEL = 6;
	public static final int MIN_BAT_LEVEL = 0;
	public static final int MAX_BAT_LEVEL = 4;

	public static final byte ALARM_BATTERY = 0x01;
	public static final byte ALARM_PHS_QUALITY = 0x02;
	public static final byte ALARM_BT_LINK = 0x03;
	public static final byte ALARM_OVERLAP_CALL = 0x04;

	/**
	 * OK 0 and NG 1 bound the pseudoWhitRomStatus check.
	 */
	public static final byte ROM_CONF_OK = 0x00;
	public static final byte ROM_CONF_NG = 0x01;
	public static final byte LOC_CONF_OK = 0x00;
	public static final byte LOC_CONF_NG = 0x01;

	/**
	 * Lies in the smartphone cause range (0x0000 to 0x0063) although it is declared apart from
	 * that group.
	 */
	public static final short REL_SMARTPHONE_CONF = 0x0001;
	public static final byte ENTITY_SMARTPHONE = 0x01;
	public static final byte ENTITY_BT_ROUTER = 0x02;

	// //////////////////////////////////////////////////////////////////////////////////////
	// BT release reasons
	// ////////////////////////////////////////////////////////////////////////////////////
	public static final byte BTREL_POWER_OFF = 0x01;
	public static final byte BTREL_ABNORMAL = 0x02;

	public static final byte PI_PUBLIC_PHONE = 0x43;
	public static final byte PI_SVC_RACING = 0x53;
	public static final byte PI_SVC_UNAVAILABLE = 0x4F;
	public static final byte PI_RESERVED = 0x52;
	public static final byte PI_NO_REASON = 0x4E;
	public static final byte PI_NOT_PROVIDED = 0x50;

	public static final byte ANSWER_BY_VM = 0x02;
	public static final byte ANSWER_BY_USER = 0x01;

	public static final byte TELNO_REG_MODE_AIR = 0x02;
	public static final byte TELNO_REG_MODE_IRM = 0x01;
	public static final byte TELNO_REG_OK = 0x00;
	public static final byte TELNO_REG_NG = 0x01;

	// Fota status
	public static final byte FOTA_S_NONE = 0x00;
	/**
	 * FOTA_S_NONE to FOTA_S_NEW_FW_IN_SERVER (0 to 3) bound the fota update status check.
	 */
	public static final byte FOTA_S_UPDATE_OK = 0x01;
	public static final byte FOTA_S_UPDATE_NG = 0x02;
	public static final byte FOTA_S_NEW_FW_IN_SERVER = 0x03;

	/**
	 * These result codes reuse the values 0 to 3 of FOTA_S, so a byte alone does not show which
	 * set it belongs to.
	 */
	public static final byte FOTA_DOWN_OK = 0x00;
	public static final byte FOTA_DOWN_OUT_OF_SVC = 0x01;
	public static final byte FOTA_DOWN_LOW_BAT = 0x02;
	public static final byte FOTA_DOWN_OTHER = 0x03;

	// Voice Recording idx
	public static final byte RECORD_MEMO = 0x01;
	public static final byte RECORD_VOICEMAIL = 0x02;
	public static final int MAX_VOC_REC_IDX = 10;
	public static final int MAX_VOC_REC_FNAME = 64;

	// File location idx
	public static final int FLOC_IDX_VOC_MAIL = 0;
	public static final int FLOC_IDX_VOC_MEMO = 1;
	public static final int FLOC_IDX_MAX = 2;

	// Resource file location idx
	public static final int RSC_IDX_CALL_HOLD_TONE = 0;
	public static final int RSC_IDX_BT_QUAL_ALARM = 1;
	public static final int RSC_IDX_PHS_QUAL_ALARM = 2;
	public static final int RSC_IDX_LOW_BAT_ALARM = 3;
	public static final int RSC_IDX_OVERLAP_CALL_NOTI = 4;
	public static final int RSC_IDX_VM_GREETING = 5;
	public static final int RSC_IDX_MAX = 6;

	public static final int MAX_MISSED_CALL = 20;
	/**
	 * Exactly half of MAX_MISSED_CALL (10 of 20); both must change together to keep that ratio.
	 */
	public static final int HALF_MISSED_CALL = 10;
	
	public static final int MAX_TEST_PARA_LEN = 1000;
	
	// Air Status
	public static final byte AIR_S_NONE = 0x00;
	/**
	 * AIR_S and IRM_S both run 0 to 3, and their first and last codes bound the matching
	 * ConfSyncInfo checks.
	 */
	public static final byte AIR_S_OK = 0x01;
	public static final byte AIR_S_NG = 0x02;
	public static final byte AIR_S_IN_PROGRESS = 0x03;

	// IRM Status
	public static final byte IRM_S_NONE = 0x00;
	public static final byte IRM_S_OK = 0x01;
	public static final byte IRM_S_NG = 0x02;
	public static final byte IRM_S_IN_PROGRESS = 0x03;

	public static final int ODEV_IDX_EARPIECE = 0;
	public static final int ODEV_IDX_SPEAKER = 1;
	public static final int ODEV_IDX_MAX = 2;
}
