/*
 * Numeric call-direction codes matched against the call_kbn column of call_history.
 */
package jp.ne.talsalin.phs.dialer.calllog;

public enum CallKind {
	/** 発信 */
	CALLING(1),
	/** 着信 */
	INCOMMING(2),
	;
	
	CallKind(int callKind) {
		this.code = callKind;
	}
	
	private final int code;
	
	public int getCode() {
		return code;
	}
	
}
