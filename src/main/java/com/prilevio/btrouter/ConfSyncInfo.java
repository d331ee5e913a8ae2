/*
 * Carries one set of configuration sync values, all given to the constructor and readable only
 * through getters, since the fields and their setters are private. Each setter checks its value
 * against a length limit or an inclusive range from CommonDefine. When a check fails, it logs only
 * if confLogEnabled is set and the ERROR level is loggable. The value is stored either way, so
 * out-of-range data reaches the getters unchanged. setDebugFlags switches that logging through a
 * static flag, and toString writes out every field.
 */
package com.prilevio.btrouter;

import android.util.Log;

public class ConfSyncInfo {
	public static final String TAG = "BTComS_Pvp";

	private byte pseudoWhitRomStatus;
	private String fwVersion;
	private String telNumber;
	private String modelName;
	private byte antLevel;
	private byte batLevel;
	private byte fotaUpdateStatus;
	private byte testModeStatus;
	private byte irmModeStatus;
	private byte airModeStatus;
	private String airFailSeqNum;

	/**
	 * String arguments must be non-null, since their setters call length() before storing them; no
	 * value is clamped or rejected.
	 */
	public ConfSyncInfo(byte pseudoWhitRomStatus, String fwVersion, String telNumber,
			String modelName, byte antLevel, byte batLevel,
			byte fotaUpdateStatus, byte testModeStatus, byte irmModeStatus,
			byte airModeStatus, String airFailSeqNum) {
		setPseudoWhitRomStatus(pseudoWhitRomStatus);
		setFwVersion(fwVersion);
		setTelNumber(telNumber);
		setModelName(modelName);
		setAntLevel(antLevel);
		setBatLevel(batLevel);
		setFotaUpdateStatus(fotaUpdateStatus);
		setTestModeStatus(testModeStatus);
		setIrmModeStatus(irmModeStatus);
		setAirModeStatus(airModeStatus);
		setAirFailSeqNum(airFailSeqNum);
	}

	private void setPseudoWhitRomStatus(byte pseudoWhitRomStatus) {
		// Valid range 0 to 1; 2 is logged and still stored, as is a negative byte such as -1.
		if (pseudoWhitRomStatus < CommonDefine.ROM_CONF_OK
				|| pseudoWhitRomStatus > CommonDefine.ROM_CONF_NG) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setPseudoWhitRomStatus pseudoWhitRomStatus error "
						+ pseudoWhitRomStatus);
		}
		this.pseudoWhitRomStatus = pseudoWhitRomStatus;
	}

	private void setFwVersion(String fwVersion) {
		// More than 10 characters is logged but not truncated, so an 11-character version is kept
		// whole.
		if (fwVersion.length() > CommonDefine.MAX_VER_LEN) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setRomConf length error " + fwVersion.length());
		}
		this.fwVersion = fwVersion;
	}

	private void setAntLevel(byte antLevel) {
		// Inclusive -1 to 6; 7 is logged and kept.
		if (antLevel < CommonDefine.MIN_ANT_LEVEL
				|| antLevel > CommonDefine.MAX_ANT_LEVEL) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setAntLevel antLevel error " + antLevel);
		}
		this.antLevel = antLevel;
	}

	private void setTelNumber(String telNumber) {
		// More than 13 characters is logged; the number is stored as given.
		if (telNumber.length() > CommonDefine.MAX_TELNUM_LEN) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setTelNumber length error " + telNumber.length());
		}
		this.telNumber = telNumber;
	}

	private void setBatLevel(byte batLevel) {
		// Inclusive 0 to 4; -1 is logged and kept.
		if (batLevel < CommonDefine.MIN_BAT_LEVEL
				|| batLevel > CommonDefine.MAX_BAT_LEVEL) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setBatLevel batLevel error " + batLevel);
		}
		this.batLevel = batLevel;
	}

	private void setModelName(String modelName) {
		// More than 32 characters is logged; the name is stored as given.
		if (modelName.length() > CommonDefine.MAX_MODEL_NAME_LEN) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setModelName length error " + modelName.length());
		}
		this.modelName = modelName;
	}

	private void setFotaUpdateStatus(byte fotaUpdateStatus) {
		// Inclusive 0 to 3, from FOTA_S_NONE to FOTA_S_NEW_FW_IN_SERVER.
		if (fotaUpdateStatus < CommonDefine.FOTA_S_NONE
				|| fotaUpdateStatus > CommonDefine.FOTA_S_NEW_FW_IN_SERVER) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setFotaUpdateStatus fotaUpdateStatus error "
						+ fotaUpdateStatus);
		}
		this.fotaUpdateStatus = fotaUpdateStatus;
	}

	private void setAirFailSeqNum(String airFailSeqNum) {
		// More than 5 characters is logged; the string is stored as given.
		if (airFailSeqNum.length() > CommonDefine.MAX_AIR_FAIL_SEQ_LEN) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setAirFailSeqNum length error "
						+ airFailSeqNum.length());
		}
		this.airFailSeqNum = airFailSeqNum;
	}

	private void setTestModeStatus(byte testModeStatus) {
		// Inclusive 0 to 3, from TEST_MODE_NONE to TEST_MODE_FOTA_URL.
		if (testModeStatus < CommonDefine.TEST_MODE_NONE
				|| testModeStatus > CommonDefine.TEST_MODE_FOTA_URL) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setTestModeStatus testModeStatus error "
						+ testModeStatus);
		}
		this.testModeStatus = testModeStatus;
	}

	private void setIrmModeStatus(byte irmModeStatus) {
		// Inclusive 0 to 3, from IRM_S_NONE to IRM_S_IN_PROGRESS.
		if (irmModeStatus < CommonDefine.IRM_S_NONE
				|| irmModeStatus > CommonDefine.IRM_S_IN_PROGRESS) {
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setTestModeStatus irmModeStatus error "
						+ irmModeStatus);
		}
		this.irmModeStatus = irmModeStatus;
	}

	private void setAirModeStatus(byte airModeStatus) {
		if (airModeStatus < CommonDefine.AIR_S_NONE // 0
				|| airModeStatus > CommonDefine.AIR_S_IN_PROGRESS) {// 3
			if (BtConfig.confLogEnabled && Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "setAirModeStatus airModeStatus error "
						+ airModeStatus);
		}
		this.airModeStatus = airModeStatus;
	}

	/**
	 * @return the airFailSeqNum
	 */
	public String getAirFailSeqNum() {
		return airFailSeqNum;
	}

	/**
	 * @return the airModeStatus
	 */
	public byte getAirModeStatus() {
		return airModeStatus;
	}

	/**
	 * @return the antLevel
	 */
	public byte getAntLevel() {
		return antLevel;
	}

	/**
	 * @return the batLevel
	 */
	public byte getBatLevel() {
		return batLevel;
	}

	/**
	 * @return the fotaUpdateStatus
	 */
	public byte getFotaUpdateStatus() {
		return fotaUpdateStatus;
	}

	/**
	 * @return the fwVersion
	 */
	public String getFwVersion() {
		return fwVersion;
	}

	/**
	 * @return the irmModeStatus
	 */
	public byte getIrmModeStatus() {
		return irmModeStatus;
	}

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @return the pseudoWhitRomStatus
	 */
	public byte getPseudoWhitRomStatus() {
		return pseudoWhitRomStatus;
	}

	/**
	 * @return the telNumber
	 */
	public String getTelNumber() {
		return telNumber;
	}

	/**
	 * @return the testModeStatus
	 */
	public byte getTestModeStatus() {
		return testModeStatus;
	}
	
	/**
	 * Sets the static BtConfig.confLogEnabled, so the change applies to all instances. It is true
	 * when rxDebug or detailDebug is true.
	 */
	public void setDebugFlags(boolean rxDebug, boolean txDebug, boolean detailDebug){
		BtConfig.confLogEnabled = (rxDebug || detailDebug);
	}

	@Override
	public String toString() {
		// Bytes print as signed decimals, so a stored 0x03 shows as 3 and 0xFF as -1.
		return "ConfSyncInfo [pseudoWhitRomStatus=" + pseudoWhitRomStatus
				+ ", fwVersion=" + fwVersion + ", telNumber=" + telNumber
				+ ", modelName=" + modelName + ", antLevel=" + antLevel
				+ ", batLevel=" + batLevel + ", fotaUpdateStatus="
				+ fotaUpdateStatus + ", testModeStatus=" + testModeStatus
				+ ", irmModeStatus=" + irmModeStatus + ", airModeStatus="
				+ airModeStatus + ", airFailSeqNum=" + airFailSeqNum + "]";
	}

}
