/*
 * Profile screen whose view comes from ProfileViewHelper. The helper refreshes the values and runs
 * the blink only between onResume and onPause.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ProfileViewHelper;

/**
 * プロファイル画面. Shows the router's number and model and this phone's, refreshed and blinking
 * while the screen is in front.
 */
public class ShowProfileActivity extends BaseActivity {
	ProfileViewHelper profileHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.profile_title);
		profileHelper = new ProfileViewHelper(this);
		setContentView(profileHelper.createProfileView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made while another screen was in front.
		profileHelper.refresh();
		profileHelper.startBlink();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each start in onResume has its matching stop here.
		profileHelper.stopBlink();
	}
}
