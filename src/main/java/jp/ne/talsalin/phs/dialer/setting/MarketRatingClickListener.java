package jp.ne.talsalin.phs.dialer.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import jp.ne.talsalin.phs.dialer.ErrorHandler;

/**
 * Opens this app's page through the market: scheme. When no installed app handles that scheme,
 * an error toast is shown instead.
 */
class MarketRatingClickListener implements Preference.OnPreferenceClickListener {
	
	private final SettingsScreen owner;
	
	MarketRatingClickListener(final SettingsScreen owner) {
		this.owner = owner;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Uri marketUri = Uri.parse(
				"market://details?id=" + owner.context.getPackageName());
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			owner.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			ErrorHandler.showErrorToast(owner.context, e);
		}
		// Returning true marks the click as handled.
		return true;
	}
}
