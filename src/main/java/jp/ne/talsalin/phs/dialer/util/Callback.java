package jp.ne.talsalin.phs.dialer.util;

/**
 * コールバックインターフェース。<br>
 */
public interface Callback {

	/**
	 * コールバック処理を行う。<br>
	 */
	void execute();
}
