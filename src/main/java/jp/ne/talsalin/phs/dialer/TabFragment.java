/*
 * Base fragment for one tab inside the activity's TabHost. It compares its own fragment tag with
 * the host's current tab tag, so only the visible tab inflates its menu and handles the settings
 * and help items. Like BaseActivity, it calls onFinishing once per creation: from onPause when the
 * host activity is finishing, otherwise from onDestroy. It also logs its lifecycle callbacks.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.SettingActivity;
import jp.ne.talsalin.phs.dialer.util.AppLog;

public class TabFragment extends Fragment {

	protected boolean created = false;

	public String currentTabTag() {
		TabHost tabHost = (TabHost)getActivity().findViewById(android.R.id.tabhost);
		// Returns null when the activity has no view with the tabhost id.
		return tabHost == null ? null : tabHost.getCurrentTabTag();
	}

	public boolean inflateMenu(Menu menu, int menuResId) {
		boolean onTopTab = false;
		if (isCurrentTab()) {
			// Clearing first replaces any items that other fragments added to the shared options
			// menu.
			menu.clear();			
			getActivity().getMenuInflater().inflate(menuResId, menu);
			onTopTab = true;
		}
		// True only when this fragment is the current tab and the menu was inflated.
		return onTopTab;
	}

	public boolean isCurrentTab() {
		String tag = currentTabTag();
		// With no TabHost every fragment counts as current; with tag "dial" against current tab
		// "history" the result is false.
		return tag != null ? tag.equals(getTag()) : true;
	}

	protected void onFinishing() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
	}

	public void onReselected() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onCreate(savedInstanceState);
		// Without this, the activity never calls this fragment's menu callbacks.
		setHasOptionsMenu(true);
		created = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflation happens through inflateMenu, not here; this only logs.
		AppLog.logDebugWithArgs("called.", menu);
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onDestroy();
		if (created) {
			onFinishing();
			created = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", item);
		boolean processed = false;
		// A non-current tab returns false, so the item reaches the fragment that owns the visible
		// tab.
		if (isCurrentTab()) {
			switch (item.getItemId()) {
			case R.id.menu_setting:
				startActivityForResult(new Intent(getActivity(),
						SettingActivity.class), 1);
				processed = true;
				break;
			case R.id.menu_help:
				// The help page opens in whichever app handles ACTION_VIEW for the configured URI.
				String uri = DialerSettings.getInstance().getHelpUri();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivityForResult(i, 2);
				processed = true;
				break;
			default:
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	}

	@Override
	public void onPause() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onPause();
		// Runs onFinishing early when the host activity is finishing; clearing created keeps
		// onDestroy from repeating it.
		if (getActivity().isFinishing() && created) {
			onFinishing();
			created = false;
		}
	}

	@Override
	public void onResume() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onResume();
	}

}
