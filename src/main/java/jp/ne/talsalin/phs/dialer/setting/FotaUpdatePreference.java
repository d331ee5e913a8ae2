/*
 * Runs the firmware update dialogs behind the update_start preference. A click opens a
 * confirmation with ContactUpdateCallback, and a later check result arrives in onFotaResult, which
 * shows a download confirmation, an up-to-date note or a contact error. startFotaUpdate shows an
 * info dialog, arms a download timeout with UpdateTimeoutTask and registers for error packets,
 * which onFotaError turns into an error dialog or, on success, into closing the activity. Every
 * dialog, timer and task sits in a field so dismissAll and onDisconnected can tear them all down.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.prilevio.btrouter.CommonDefine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class FotaUpdatePreference extends Preference implements
Preference.OnPreferenceClickListener,FotaErrorListener,FotaResultListener {
	Activity activity;
	PreferenceScreen screen;
	/**
	 * Each field is null when nothing is open or scheduled; dismissAll relies on this to close and
	 * reset only what exists.
	 */
	ProgressDialog progressDialog = null;
	TimerTask fotaWaitTask = null;
	Timer fotaWaitTimer = null;
	TimerTask downloadTask = null;
	Timer downloadTimer = null;
	AlertDialog upToDateDialog = null;
	AlertDialog updateCheckDialog = null;
	AlertDialog contactErrorDialog = null;
	AlertDialog contactCheckErrorDialog = null;
	AlertDialog outOfServiceDialog = null;
	AlertDialog lowBatteryDialog = null;
	AlertDialog otherErrorDialog = null;
	AlertDialog fotaDialog = null;
	AlertDialog pendingDialog = null;
	AlertDialog btDisconnectedDialog = null;
	public FotaUpdatePreference(Activity activity,PreferenceScreen screen) {
		super(activity);
		this.activity = activity;
		this.screen = screen;
	}

	/**
	 * エラーコードに応じたダイアログを表示する.
	 * @return エラーなしの場合true
	 */
	private boolean showErrorDialog(byte result) {
		// Returns true only for FOTA_DOWN_OK. Any other code shows one error dialog, with its own
		// message for out-of-service and for low battery and a generic message for the rest, each
		// kept in its own field for dismissAll.
		if (result != CommonDefine.FOTA_DOWN_OK) {
			String message = null;
			if (result == CommonDefine.FOTA_DOWN_OUT_OF_SVC) {
				message = activity.getString(R.string.update_error_outofservice);
				outOfServiceDialog = DialogUtil.showErrorDialog(activity, message,
						DialogUtil.defaultCallback);
			}
			else if (result == CommonDefine.FOTA_DOWN_LOW_BAT) {
				message = activity.getString(R.string.update_error_lowbattery);
				lowBatteryDialog = DialogUtil.showErrorDialog(activity, message,
						DialogUtil.defaultCallback);
			}
			else {
				message = activity.getString(R.string.update_error_other);
				otherErrorDialog = DialogUtil.showErrorDialog(activity, message,DialogUtil.defaultCallback);
			}
			return false;
		}
		return true;
	}

	/**
	 * ダイアログ消去処理.
	 * リスナ解除も合わせて行う
	 */
	public void dismissAll() {
		// The result and error listeners are removed only when their timers exist, tying each
		// registration to its wait; onDisconnected clears both slots regardless.
		if (fotaWaitTimer != null) {
			fotaWaitTimer.cancel();
			fotaWaitTimer = null;
			DialerSettings.getInstance().setFotaResultListener(null);
		}
		if (fotaWaitTask != null) {
			fotaWaitTask.cancel();
			fotaWaitTask = null;
		}
		if (downloadTimer != null) {
			downloadTimer.cancel();
			downloadTimer = null;
			DialerSettings.getInstance().setFotaErrorListener(null);
		}
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(updateCheckDialog != null) {
			updateCheckDialog.dismiss();
			updateCheckDialog = null;
		}
		if(upToDateDialog != null) {
			upToDateDialog.dismiss();
			upToDateDialog = null;
		}
		if(contactErrorDialog != null) {
			contactErrorDialog.dismiss();
			contactErrorDialog = null;
		}
		if(contactCheckErrorDialog != null) {
			contactCheckErrorDialog.dismiss();
			contactCheckErrorDialog = null;
		}
		if(outOfServiceDialog != null) {
			outOfServiceDialog.dismiss();
			outOfServiceDialog = null;
		}
		if( lowBatteryDialog != null) {
			lowBatteryDialog.dismiss();
			lowBatteryDialog = null;
		}
		if( otherErrorDialog != null) {
			otherErrorDialog.dismiss();
			otherErrorDialog = null;
		}
		if( fotaDialog != null) {
			fotaDialog.dismiss();
			fotaDialog = null;
		}
		if( pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}
		if( btDisconnectedDialog != null) {
			btDisconnectedDialog.dismiss();
			btDisconnectedDialog = null;
		}
	}



	/**
	 * Fotaエラー受信時に呼ばれる.
	 * @see jp.ne.talsalin.phs.dialer.setting.FotaErrorListener#onFotaError(byte)
	 */
	@Override
	public void onFotaError(byte result) {
		// upToDateDialog here is the info dialog opened by startFotaUpdate, which reuses this
		// field. The error listener stays registered until FotaActivity finishes.
		if (upToDateDialog != null) {
			upToDateDialog.dismiss();
		}
		if (downloadTimer != null) {
			downloadTimer.cancel();
			downloadTimer = null;
		}

		// Result 0 closes this activity with result code 99 and also finishes SettingActivity
		// when one is open; the notification opens this screen without it.
		if (showErrorDialog(result)) {
			activity.setResult(99);
			activity.finish();
			if (SettingActivity.getInstance() != null) {
				SettingActivity.getInstance().finish();
			}
		}
	}
	

	/**
	 * @see jp.ne.talsalin.phs.dialer.setting.FotaResultListener#onFotaResult(byte, java.lang.String, java.lang.String, byte)
	 */
	@Override
	public void onFotaResult(byte errorCode, String latest, String current,	byte result) {
		// A result ends the wait: the progress dialog is dismissed, the timeout timer and task are
		// cancelled and, when the timer was running, the result listener is removed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (fotaWaitTimer != null) {
			fotaWaitTimer.cancel();
			fotaWaitTimer = null;
			DialerSettings.getInstance().setFotaResultListener(null);
		}
		if (fotaWaitTask != null) {
			fotaWaitTask.cancel();
			fotaWaitTask = null;
		}
		// A non-OK errorCode has already shown its error dialog, so no result dialog is added.
		if (!showErrorDialog(errorCode)) {
			return;
		}
		else {
			// For new firmware the message joins the current version, the latest version and the
			// question; accepting runs FotaDownloadCallback.
			if (result == CommonDefine.FOTA_S_NEW_FW_IN_SERVER) {
				String title = activity.getString(R.string.software_update_check);
				String message = String.format(activity.getString(R.string.software_version), current) + 
				String.format(activity.getString(R.string.update_software_version), latest) + 
				activity.getString(R.string.update_check_message);
				FotaDownloadCallback downloadCallback = new FotaDownloadCallback(this);
				updateCheckDialog = SettingDialogs.showConfirmDialog(activity, title,
						message, downloadCallback,DialogUtil.defaultCallback);
			}
			else if (result == CommonDefine.FOTA_S_NONE) {
				String message = activity.getString(R.string.software_newest);
				upToDateDialog = DialogUtil.showInfoDialog(activity, message, DialogUtil.defaultCallback);
			}
			else if (result == 2) {
				String message = activity.getString(R.string.contact_error);
				contactErrorDialog = DialogUtil.showErrorDialog(activity, message,DialogUtil.defaultCallback);
			}
			else if (result == 1){
				String message = activity.getString(R.string.contact_error);
				contactCheckErrorDialog = DialogUtil.showErrorDialog(activity, message,DialogUtil.defaultCallback);
			}
		}
	}

	/**
	 * アップデート開始.
	 * タイムアウトタイマーをスタートし,
	 * エラー受信用にリスナセット
	 */
	public void startFotaUpdate() {
		// The info dialog is kept in upToDateDialog so onFotaError and dismissAll can close it.
		String title = activity.getString(R.string.software_update_info);
		String message = activity.getString(R.string.update_message);
		upToDateDialog = SettingDialogs.showInfoDialog(activity, title, message);
		
		downloadTask = new UpdateTimeoutTask(this);
		downloadTimer = new Timer();
		// fota_download_remit is read as seconds and converted to milliseconds, so a value of 60
		// runs UpdateTimeoutTask after 60000 ms on the timer's own thread.
		downloadTimer.schedule(downloadTask, TimeUnit.SECONDS.toMillis(
				Integer.parseInt(activity.getString(R.string.fota_download_remit))));
		// Registered after the timer is armed, so an error packet that arrives afterwards finds
		// the timer to cancel.
		DialerSettings.getInstance().setFotaErrorListener(this);
	}

	/**
	 * BT切断時の処理.
	 * @see jp.ne.talsalin.phs.dialer.setting.ConnectionListener#onDisconnected()
	 */
	@Override
	public void onDisconnected() {
		AppLog.logDebug("called.");
		// dismissAll only drops listeners whose timers exist, so both slots are cleared explicitly
		// below; the update entry stays disabled until a connected event re-enables it through
		// FotaPreferenceFragment.
		dismissAll();		
		screen.setEnabled(false);
		DialerSettings.getInstance().setFotaResultListener(null);
		DialerSettings.getInstance().setFotaErrorListener(null);
		String message = activity.getString(R.string.bt_disconected);
		btDisconnectedDialog = DialogUtil.showErrorDialog(activity, message,DialogUtil.defaultCallback);
	}

	/**
	 * Nothing to do on connect: this object is notified through the result and error slots, and
	 * the update entry is re-enabled by the screen listener.
	 */
	@Override
	public void onConnected() {
	}
	/**
	 * アップデート確認ダイアログ表示.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Only the update_start key opens the confirmation, but the click is reported as handled
		// for any key.
		if (key.equals("update_start")) {
			//ダイアログ表示
			String title = activity.getString(R.string.update_contact_check_title);
			String message = activity.getString(R.string.update_contact_check_message);
			ContactUpdateCallback callback = new ContactUpdateCallback(this);
			updateCheckDialog = SettingDialogs.showConfirmDialog(activity, title, 
					message, callback, DialogUtil.defaultCallback);
		}
		return true;
	}
}
