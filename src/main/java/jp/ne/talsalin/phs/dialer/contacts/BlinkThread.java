/*
 * Background loop that posts a BlinkTask to the UI thread about once a second for as long as the
 * owner's number view is set. An interrupt during the sleep ends the loop.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * 再描画スレッド
 */
class BlinkThread extends Thread {
	final ProfileViewHelper owner;

	BlinkThread(final ProfileViewHelper owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		AppLog.logDebug("start ...");
		try {
			while (owner.numberView != null) {
				//
				// 番号表示のビューがあるかぎりループを回す。
				//

				UiDispatcher.runOnUiThread(owner.context, new BlinkTask(this));

				//
				// スリープ
				//
				sleep(1000);
			}
		} catch (InterruptedException e) {}
		AppLog.logDebug("end ...");
	}
}
