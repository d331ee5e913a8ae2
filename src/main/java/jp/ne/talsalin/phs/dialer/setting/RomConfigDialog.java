/*
 * Runs one ROM configuration request over the Bluetooth connection and shows the outcome in a
 * dialog. startRomConfig shows a cancelable progress dialog, starts a timeout timer, sends the
 * request and registers itself as TestModeController's listener. The request ends with a command
 * answer, a disconnect, the timeout or the user cancelling. The timer field also marks a pending
 * request: onCommand, the cancel callback and the timeout runnable each check that it is set, then
 * cancel it and set it to null.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.Activity;
import android.app.ProgressDialog;

import com.prilevio.btrouter.CommonDefine;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class RomConfigDialog implements TestModeListener {
	Activity activity;
	ProgressDialog progressDialog;
	Timer timer;
	public RomConfigDialog(Activity activity){
		this.activity = activity;
	}
	/**
	 * Does nothing unless the connection state is CONNECTED.
	 */
	public void startRomConfig(){
		if(BTConnManager.getInstance().getState().equals(ConnectionState.CONNECTED)){
			String title = activity.getString(R.string.rom_conf_title);
			String message = activity.getString(R.string.rom_conf_message);
			RomConfigCancelCallback cancelCallback = new RomConfigCancelCallback(this);
			progressDialog = SettingDialogs.showCancelableProgressDialog(
					activity, title, message, cancelCallback);
			// Fails the request when no answer arrives within the configured number of seconds
			RomConfigTimeoutTask timeoutTask = new RomConfigTimeoutTask(this);
			timer = new Timer();
			int limit = DialerSettings.getInstance().getRomConfLimit();
			// limit is in seconds, so a limit of 10 schedules the timeout after 10000 ms.
			timer.schedule(timeoutTask, TimeUnit.SECONDS.toMillis(limit));
			TestModeController.getInstance().requestRomConf();
			TestModeController.getInstance().setListener(this);
		}
	}
	@Override
	public void onCommand(byte command) {
		AppLog.logDebugWithArgs("called.", command);
		if(timer != null){
			timer.cancel();
			timer = null;
			TestModeController.getInstance().setListener(null);
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		showRomConfigResult(command);
	}
	public void showRomConfigResult(byte command){
		// Any command other than ROM_CONF_OK is shown as a failure.
		if(command == CommonDefine.ROM_CONF_OK){
			String message = activity.getString(R.string.success_rom_conf);
			DialogUtil.showInfoDialog(activity, message, DialogUtil.defaultCallback);
		}
		else{
			String message = activity.getString(R.string.failed_rom_conf);
			DialogUtil.showErrorDialog(activity, message, DialogUtil.defaultCallback);
		}
	}
	@Override
	public void onDisconnected() {
		AppLog.logDebug("called.");
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		// Unlike onCommand, this clears the listener even when no request is pending.
		TestModeController.getInstance().setListener(null);
		String message = activity.getString(R.string.bt_disconected);
		DialogUtil.showErrorDialog(activity, message, DialogUtil.defaultCallback);
	}
	@Override
	public void onConnected() {
	}
}
