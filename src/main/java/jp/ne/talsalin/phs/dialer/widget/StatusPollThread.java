package jp.ne.talsalin.phs.dialer.widget;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * Polls PHS status periodically if required.
 */
class StatusPollThread extends Thread {	
	final WidgetController controller;
	private int retryCount = 0;
	boolean stopped = false;
	
	StatusPollThread(WidgetController controller) {
		this.controller = controller;
	}
	
	/**
	 * Returns early when resetRetryCount() notifies. Interrupts are swallowed, so an interrupt
	 * never stops the thread.
	 */
	synchronized void waitMillis(int millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
		}
	}
	
	synchronized boolean isStopped() {
		return stopped;
	}
	
	public synchronized void resetRetryCount() {
		retryCount = 0;
		notify();
	}
	
	public synchronized void requestStop() {
		stopped = true;
	}
	
	@Override
	public void run() {
		AppLog.logDebug("start ...");
		try {
			while (!isStopped()) {
				// && binds tighter than ||. Polling happens when home is on top and a home
				// refresher exists, or whenever a widget refresher exists.
				boolean pollOnTop = controller.homeRefresher != null && BluetoothStateManager.getInstance().isHomeOnTop() ||
						controller.widgetRefresher != null;
				if (pollOnTop
						&& !TestModeController.getInstance().isAntLevelInvalid()
						&& !controller.requestInProgress && !controller.fotaInProgress) {
					AppLog.logVerbose("API called for sending. API:requestBcPhsStatus");
					ErrorHandler.checkResult("requestBcPhsStatus", BTCom.getInstance().requestBcPhsStatus());
					// Counts requests sent; updateStatus() resets the count on each reply, under the
					// same lock.
					synchronized (this) {
						retryCount++;
					}
					waitMillis(controller.retryIntervalMs);
					AppLog.logDebugWithArgs("reTxCnt= ", retryCount);
				}
				
				waitMillis(controller.pollIntervalMs);
				// No answer after repeated requests: release the Bluetooth connection
				if (retryCount >= 6) {
					AppLog.logDebug("At reTxMax of requestBcPhsStatus");
					AppLog.logVerbose("API called for sending. requestBcBTConRelease");
					BTCom.getInstance().requestBcBTConRelease(CommonDefine.BTREL_ABNORMAL);
					// Ends the loop, but the controller still holds this thread.
					// startStatusThread() creates no new thread until stopStatusThread() runs.
					requestStop();
				}
			}
		} catch (Exception e) {
			// Any exception ends polling after the toast, which the UI thread shows, and the
			// controller reference stays in place.
			UiDispatcher.runOnUiThread(controller.context, () -> ErrorHandler.showErrorToast(controller.context, e));
		}
		AppLog.logDebug("end ...");
	}
}
