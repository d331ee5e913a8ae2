/*
 * Settings host activity with a static reference to the current instance. The reference is set in
 * onCreate and cleared only when that same instance finishes.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;

/**
 * 設定画面. Hosts SettingsScreen and keeps the running instance, so that a successful FOTA start
 * can close it.
 */
public class SettingActivity extends BaseActivity {
	private static SettingActivity instance = null;

	/**
	 * @return the settings screen that is open, or null when none is.
	 */
	public static SettingActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setTitle(R.string.setting_title);
		// On recreation the fragment manager restores SettingsScreen, so adding another one would
		// stack two copies.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsScreen()).commit();
		}
	}

	@Override
	protected void onFinishing() {
		super.onFinishing();
		// A newer instance may already have replaced the reference, so only its owner clears it.
		if (instance == this) {
			instance = null;
		}
	}
}
