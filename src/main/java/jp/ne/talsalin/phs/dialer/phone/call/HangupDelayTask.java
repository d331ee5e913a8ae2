/*
 * Timer task for HangupFlow's delayed finish; it fires on the timer's thread and passes a
 * HangupFinishTask to the UI thread.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import java.util.TimerTask;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

class HangupDelayTask extends TimerTask {
	final HangupFlow flow;
	HangupDelayTask(HangupFlow flow) {
		this.flow = flow;
	}
	
	@Override
	public void run() {
		AppLog.logDebug("called.");
		UiDispatcher.runOnUiThread(flow.getActivity(), new HangupFinishTask(this));
	}
	
}
