/*
 * Callback that only writes the debug log line "called."; DialogUtil keeps one as its default
 * callback.
 */
package jp.ne.talsalin.phs.dialer.util;

/**
 * コールバックの実行時にログを出力する処理を備えたコールバック。<br>
 */
class LoggingCallback implements Callback {

	/* (Non javadoc)
	 * @see jp.ne.talsalin.phs.dialer.util.Callback#execute()
	 */
	@Override
	public void execute() {
		AppLog.logDebug("called.");
	}
}
