/*
 * Callback contract for call, link, configuration, firmware and alarm events; it declares no state
 * or default behaviour, so each implementation decides how to react and in what order.
 */
package com.prilevio.btrouter;

import java.util.ArrayList;

public interface BTComListener {

	public void responseUiRelease();// rsp
	public void requestUiRelease(short cause, boolean reject);// req
	
	public void indicateUiTermCall(String strNumber, String strName,
			String strTypeLabel, byte byIncomingType);
	public void indicateUiOverlapCall(String strNumber, String strName,
			String strTypeLabel, byte byIncomingType);
	public void indicateUiAlerting();

	public void indicateUiReset();
	public void indicateUiConnected();
	public void indicateUiProgress();

	public void responseUiPhsStatus(byte byUiResult, byte byIrmMode,
			byte byFotaMode);
	public void responseUiLocConf(byte byUiResult);
	/**
	 * These two are the only methods that return a value, an int, to the caller; every other one
	 * returns void.
	 */
	public int responseUiBTStatus(byte status, byte reason);
	public int reportUiBTStatus(byte status, byte reason);
	public void reportUiPhsStatus(byte status, byte irm_mode, byte fota_mode);

	public void reportUiTestInfo(String telNum);
	public void responseUiTelNumReg(byte mode, byte byUiResult,
			String strCgcdFull, String strCgcdShort);
	/**
	 * Receives the whole sync record as one ConfSyncInfo, whose values are fixed once constructed.
	 */
	public void responseUiConfSync(ConfSyncInfo info);
	public void responseUiFotaQuery(byte mode, String strCurVddd,
			String strNewVddd, byte byFotaUiResult);
	public void responseUiFotaDownload(byte byFotaUiResult);
	/**
	 * The flag is what BTComHandler derives from a non-zero arg1 before responseMicStatus.
	 */
	public void responseUiMicStatus(boolean byUiResult);
	public void responseUiOrigination();

	public void reportTestResult(String result);
	public void reportUiRomConf();
	public void indicateUiVmGreetFinish();
	public void responseUiRomConf(byte byUiResult);
	public void indicateUiMissedCall(ArrayList<String> MissedCallList);
	
	public void reportUiPhsQuality(boolean goodorbad);
    public void indicateUiLowBTLevel(boolean islow);
    public void indicateUiLowBat(boolean islow);
    public void indicateUiCenterVm(boolean isEnd); 
}
