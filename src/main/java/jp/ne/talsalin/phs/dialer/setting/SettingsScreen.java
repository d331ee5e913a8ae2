/*
 * Preference fragment that adds actions to keys that need more than storing a value, and listens
 * for preference changes while it exists. A click either opens the router settings, views the URI
 * from DialerSettings, shows the reject-number dialog or shows the response-time dialog. A stored
 * change is pushed to the widget or to the notification shortcuts. onDestroy removes the listener
 * that onCreate registers.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * The main settings list (R.xml.settings), whose keys DialerSettings reads. The screens it links
 * to are opened by the intents in the XML.
 */
public class SettingsScreen extends PreferenceFragment
	implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The hosting activity, captured in onCreate and used by RejectNumberCallback for its context.
	 */
	Context context;
	/**
	 * The reject dialog shown most recently; RejectNumberCallback reads the number field from it.
	 */
	AlertDialog rejectDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		addPreferencesFromResource(R.xml.settings);
		findPreference("auto_responsetime_setting").setOnPreferenceClickListener(this);
		findPreference("responsetime_setting").setOnPreferenceClickListener(this);
		findPreference("reject_number_regist").setOnPreferenceClickListener(this);
		findPreference("router_setting").setOnPreferenceClickListener(this);
		findPreference("my_willcom").setOnPreferenceClickListener(this);
		findPreference("market_rating").setOnPreferenceClickListener(new MarketRatingClickListener(this));
		// Registered on the same SharedPreferences object that onDestroy unregisters from.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the five keys given this listener in onCreate reach here, so the final else covers
		// exactly the two response-time keys. Those two must have a summary, because
		// getSummary().toString() is called on it.
		String key = preference.getKey();
		if (key.equals("router_setting")) {
			BTConnManager.getInstance().openRouterSettings();
		} else if (key.equals("my_willcom")) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(DialerSettings.getInstance().getMyWillcomUri())));
		} else if (key.equals("reject_number_regist")) {
			rejectDialog = SettingDialogs.showRejectNumberDialog(getActivity(), new RejectNumberCallback(this));
		} else {
			// Both response times are ints stored by the dialog under the preference's key.
			SettingDialogs.showResponseTimeDialog(getActivity(), preference,
					preference.getTitle().toString(), preference.getSummary().toString());
		}
		// Returning true marks the click as handled.
		return true;
	}

	/**
	 * Runs after a changed value is stored, so the widget and the notification area read the new
	 * one.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The constant is on the left of the equals call, so a null key does not throw at this
		// test.
		if ("safety_drive_mode".equals(key)) {
			WidgetController.getInstance().refreshMode();
		} else if (key.endsWith("_shortcut_notification")) {
			StatusBarNotifier.getInstance().refreshShortcuts();
		}
	}
}
