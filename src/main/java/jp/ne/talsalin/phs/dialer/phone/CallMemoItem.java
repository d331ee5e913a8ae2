/*
 * Holds one call memo as a value object: file path, number, date string, protect flag and
 * non-notification reason. The id is the only field with a setter.
 */
package jp.ne.talsalin.phs.dialer.phone;

/**
 * One row of memo_list: a call memo recorded during a call.
 */
public class CallMemoItem {
	private int id;
	private String filePath;
	private String telNo;
	private String date;
	private int protectFlag;
	private int unNotifyReason;

	public CallMemoItem(int id, String filePath, String telNo, String date, int protectFlag, int unNotifyReason) {
		// The other fields are set through the shorter constructor first, then the given id is
		// stored.
		this(filePath, telNo, date, protectFlag, unNotifyReason);
		this.id = id;
	}

	/**
	 * For a new row; MemoDao.insert sets the id.
	 */
	public CallMemoItem(String filePath, String telNo, String date, int protectFlag, int unNotifyReason) {
		this.filePath = filePath;
		this.telNo = telNo;
		this.date = date;
		this.protectFlag = protectFlag;
		this.unNotifyReason = unNotifyReason;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getUnNotifyReason() {
		return unNotifyReason;
	}
}
