/*
 * Keeps a request and its timeout in step. requestLocConf shows a progress dialog, schedules a
 * LocConfTimeoutRunnable after the limit in seconds from DialerSettings, and then sends the
 * setting. timeout also serves as the waiting flag: showError, dismissDialogs and onFinishing set
 * it to null, so a late answer is dropped. Connection changes arrive as startUpdate and
 * dismissDialogs, which enable or disable the check preference.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.prilevio.btrouter.CommonDefine;

import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * 位置登録設定画面. Sends the location-registration check setting to the router and stores it
 * when the router answers OK. The router's answer arrives through DialerSettings.showFotaDialogError,
 * for which this screen is the FotaDialogController while it is open.
 */
public class LocConfActivity extends BaseActivity implements FotaDialogController {
	LocConfFragment fragment;
	ProgressDialog progressDialog;
	/**
	 * The timeout of the request in progress; null when none is waiting.
	 */
	LocConfTimeoutRunnable timeout;
	boolean requested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// LocConfFragment cannot be re-created from saved state (it needs this activity in its
		// constructor), so no state is restored and a new fragment is added every time.
		super.onCreate(null);
		setTitle(R.string.loc_conf_title);
		fragment = new LocConfFragment(this);
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		// Runs the commit now so that the fragment's preference exists for setPreferenceEnabled on
		// the next line.
		getFragmentManager().executePendingTransactions();
		// The preference starts enabled only while the router connection is CONNECTED.
		setPreferenceEnabled(BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);
		// Registered last, once the fragment is ready, because showError and the connection
		// callbacks use the fragment.
		DialerSettings.getInstance().setFotaDialogController(this);
	}

	@Override
	protected void onFinishing() {
		super.onFinishing();
		// With timeout cleared, any answer that still arrives returns at once in showError.
		timeout = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		DialerSettings.getInstance().setFotaDialogController(null);
	}

	void setPreferenceEnabled(boolean enabled) {
		fragment.findPreference("loc_conf_check").setEnabled(enabled);
	}

	/**
	 * Sends the setting and waits for the answer behind a progress dialog.
	 */
	void requestLocConf(boolean enabled) {
		// Remembered so that an OK answer stores the value that was asked for.
		requested = enabled;
		progressDialog = SettingDialogs.showProgressDialog(this,
				getString(R.string.loc_conf_title), getString(R.string.loc_conf_message));
		timeout = new LocConfTimeoutRunnable(this);
		// Example: a remit of 30 gives a delay of 30000 ms.
		UiDispatcher.runOnUiThreadDelayed(this, timeout,
				TimeUnit.SECONDS.toMillis(DialerSettings.getInstance().getLocConfSettingRemit()));
		// Sent after the timeout is armed, so even an immediate answer finds timeout set.
		DialerSettings.getInstance().requestBcLocConf(enabled);
	}

	/**
	 * The router's answer: 0 (LOC_CONF_OK) stores the requested value, anything else shows an
	 * error. An answer with no request waiting is ignored.
	 */
	@Override
	public void showError(byte result) {
		if (timeout == null) {
			return;
		}
		// Cleared first so that a second answer for the same request is ignored.
		timeout = null;
		progressDialog.dismiss();
		if (result == CommonDefine.LOC_CONF_OK) {
			// commit writes synchronously, so refreshCheck on the next line reads the stored
			// value.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("loc_conf_check", requested).commit();
			fragment.refreshCheck();
		} else {
			DialogUtil.showErrorDialog(this, getString(R.string.loc_conf_failed), DialogUtil.defaultCallback);
		}
	}

	/**
	 * Connected: the setting can be sent.
	 */
	@Override
	public void startUpdate() {
		setPreferenceEnabled(true);
	}

	/**
	 * Disconnected: a request in progress is dropped and the setting can't be sent.
	 */
	@Override
	public void dismissDialogs() {
		timeout = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		setPreferenceEnabled(false);
	}
}
