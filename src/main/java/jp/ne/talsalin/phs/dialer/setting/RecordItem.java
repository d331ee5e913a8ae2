/*
 * Plain row record for the recording lists, filled from the database and carrying the check flag
 * that the bulk delete screen changes.
 */
package jp.ne.talsalin.phs.dialer.setting;

/**
 * One row of a recording list (a voicemail message or a call memo). fileName is the bare name of
 * the file in the app's files directory.
 */
public class RecordItem {
	int id;
	String fileName;
	String date;
	String screenName;
	/**
	 * lockFlag and playedFlag hold the record's protect flag and play flag as loaded.
	 */
	int lockFlag;
	int playedFlag;
	/**
	 * Changed by row taps on the delete screen; every new row starts unchecked.
	 */
	boolean checked = false;

	RecordItem(int id, String fileName, String date, String screenName, int lockFlag, int playedFlag) {
		this.id = id;
		this.fileName = fileName;
		this.date = date;
		this.screenName = screenName;
		this.lockFlag = lockFlag;
		this.playedFlag = playedFlag;
	}

	public int getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}
}
