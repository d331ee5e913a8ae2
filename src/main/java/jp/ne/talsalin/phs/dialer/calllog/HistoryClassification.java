/*
 * Classification codes stored in history_classfication, covering PHS and 3G outgoing and incoming
 * calls with their sub-kinds. CallLogDao filters by these codes, and getIconRes uses each code
 * directly as an icon index.
 */
package jp.ne.talsalin.phs.dialer.calllog;

public enum HistoryClassification {

	/** 履歴種別：なし */
	NO_HCLS(0),
	/** 履歴種別：PHS発信 */
	PHS_CALLING(1),
	/** 履歴種別：PHS発信(分計通話) */
	PHS_CALLING_BUNKEI(2),
	/** 履歴種別：PHS着信 */
	PHS_INCOMMING(3),
	/** 履歴種別：PHS着信_不在着信 */
	PHS_INCOMMING_ABSENCE(4),
	/** 履歴種別：PHS着信_お知らせ着信 */
	PHS_INCOMMING_ONECALL(5),
	/** 履歴種別：PHS着信_録音 */
	PHS_INCOMMING_RECORD(6),
	/** 履歴種別：PHS着信_着信拒否 */
	PHS_INCOMMING_REJECT(7),
	/** 履歴種別：3G発信 */
	THREEG_CALLING(8),
	/** 履歴種別：3G着信 */
	THREEG_INCOMMING(9),
	/** 履歴種別：3G着信_不在着信 */
	THREEG_INCOMMING_ABSENCE(10),
	;

	HistoryClassification(int code) {
		this.code = code;
	}
	
	final int code;
	
	public int getCode() {
		return code;
	}
}
