/*
 * Holds one voicemail message as an immutable value: every field is set in the constructor and
 * only read through getters. Unlike CallMemoItem, it also carries a play flag, and its id has no
 * setter.
 */
package jp.ne.talsalin.phs.dialer.phone;

/**
 * One row of recording_list: a voicemail message. The id is the id of its call_history row.
 */
public class CallRecord {
	private int id;
	private String filePath;
	private String telNo;
	private String date;
	private int protectFlag;
	private int playFlag;
	private int unNotifyReason;

	public CallRecord(int id, String filePath, String telNo, String date, int protectFlag, int playFlag, int unNotifyReason) {
		this.id = id;
		this.filePath = filePath;
		this.telNo = telNo;
		this.date = date;
		this.protectFlag = protectFlag;
		this.playFlag = playFlag;
		this.unNotifyReason = unNotifyReason;
	}

	public int getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getTelNo() {
		return telNo;
	}

	public String getDate() {
		return date;
	}

	public int getProtectFlag() {
		return protectFlag;
	}

	public int getPlayFlag() {
		return playFlag;
	}

	public int getUnNotifyReason() {
		return unNotifyReason;
	}
}
