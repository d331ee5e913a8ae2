/*
 * Background loop that keeps asking the router library to set up a Bluetooth link while the owning
 * manager is disconnected, sleeping the configured polling time between rounds. It reads the
 * owner's state and routerAddress on every pass. It exits once the state leaves DISCONNECTED and
 * CONNECTING or the address becomes null.
 */
package jp.ne.talsalin.phs.dialer;

import com.prilevio.btrouter.BTCom;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;

class ConnectThread extends Thread {
	
	final BTConnManager owner;

	ConnectThread(BTConnManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		AppLog.logDebug("start ...");
		try {
			int sleep = DialerSettings.getInstance().getBtPollingTime();
			while (true) {
				// In CONNECTING the loop sends no new request and keeps sleeping until the state
				// changes.
				if (!owner.state.equals(ConnectionState.DISCONNECTED) && !owner.state.equals(ConnectionState.CONNECTING) ) {
					break;
				} else if (owner.routerAddress == null) {
					break;
				}
				final String api = "requestBcBTConSetup";
				AppLog.logDebugWithArgs("API called for sending. API:" + api, owner.routerAddress);
				if (owner.state.equals(ConnectionState.DISCONNECTED)) {
					int result = BTCom.getInstance().requestBcBTConSetup(owner.routerAddress);
					// BC_ERR_NO_LINK counts as success and polling continues; any other failing
					// code throws ResultException, which the catch below absorbs, ending the
					// thread.
					ErrorHandler.checkResult(api, result); // must be success
				}
				// An interrupt during this sleep ends the loop.
				sleep(sleep);
			}
		} catch (InterruptedException e) {
			// ignore
		} catch (Exception e) {
			// ignore
		}
		AppLog.logDebug("end ...");
	}

}
