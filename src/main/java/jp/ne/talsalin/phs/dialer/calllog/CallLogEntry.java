/*
 * Plain value object for one call record, built either from stored fields or, for a new call, from
 * the CallKind and HistoryClassification enums, whose codes are stored as ints. Classification,
 * ring and talk times, unnotified reason and id can change after construction; the numbers, kind
 * and date cannot. toString lists every field for logs.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import java.io.Serializable;

/**
 * 通話履歴1件。call_history の1行、またはコンテントプロバイダの1行。
 * Serializable, because it is passed in the "calllog" intent extra.
 */
public class CallLogEntry implements Serializable {

	/**
	 * Fixed at 1, so entries serialized into intents stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String cgSubNumber;
	private String cgNumber;
	private String ctNumber;
	/** CallKind code for call_history rows, provider TYPE for provider rows. */
	private int callKbn;
	/** yyyy-MM-dd.HH:mm:ss */
	private String callDate;
	/**
	 * Code from HistoryClassification; CallLogResources maps it to the list icon.
	 */
	private int historyClassification;
	/** Ringing seconds. */
	private int incommingTime;
	/** Talk seconds. */
	private int conferenceTime;
	/**
	 * Read when cgNumber is empty; CallLogDetailActivity narrows it to a byte before turning it
	 * into text.
	 */
	private int unNotifyReason;

	public CallLogEntry(int id, String cgSubNumber, String cgNumber, String ctNumber, int callKbn,
			String callDate, int historyClassification, int incommingTime, int conferenceTime,
			int unNotifyReason) {
		this.id = id;
		this.cgSubNumber = cgSubNumber;
		this.cgNumber = cgNumber;
		this.ctNumber = ctNumber;
		this.callKbn = callKbn;
		this.callDate = callDate;
		this.historyClassification = historyClassification;
		this.incommingTime = incommingTime;
		this.conferenceTime = conferenceTime;
		this.unNotifyReason = unNotifyReason;
	}

	/**
	 * A new PHS call; insertHistory sets the id.
	 */
	public CallLogEntry(String cgSubNumber, String cgNumber, String ctNumber, CallKind kind,
			String callDate, HistoryClassification type, int unNotifyReason) {
		// Ring and talk seconds start at 0 and are filled in later through the setters; the enums
		// are reduced to their int codes here, so the entry never holds the enum objects.
		this(0, cgSubNumber, cgNumber, ctNumber, kind.getCode(), callDate, type.getCode(), 0, 0,
				unNotifyReason);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCgSubNumber() {
		return cgSubNumber;
	}

	public String getCgNumber() {
		return cgNumber;
	}

	public String getCtNumber() {
		return ctNumber;
	}

	public int getCallKbn() {
		return callKbn;
	}

	public String getCallDate() {
		return callDate;
	}

	public int getHistoryClassification() {
		return historyClassification;
	}

	public void setHistoryClassification(int historyClassification) {
		this.historyClassification = historyClassification;
	}

	public int getIncommingTime() {
		return incommingTime;
	}

	public void setIncommingTime(int incommingTime) {
		this.incommingTime = incommingTime;
	}

	public int getConferenceTime() {
		return conferenceTime;
	}

	public void setConferenceTime(int conferenceTime) {
		this.conferenceTime = conferenceTime;
	}

	public int getUnNotifyReason() {
		return unNotifyReason;
	}

	public void setUnNotifyReason(int unNotifyReason) {
		this.unNotifyReason = unNotifyReason;
	}

	@Override
	public String toString() {
		return "CallLogEntry[id=" + id + ", cgSubNumber=" + cgSubNumber + ", cgNumber=" + cgNumber
				+ ", ctNumber=" + ctNumber + ", callKbn=" + callKbn + ", callDate=" + callDate
				+ ", historyClassification=" + historyClassification + ", incommingTime="
				+ incommingTime + ", conferenceTime=" + conferenceTime + ", unNotifyReason="
				+ unNotifyReason + "]";
	}
}
