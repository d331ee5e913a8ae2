package jp.ne.talsalin.phs.dialer.setting;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens this app's page through the market: scheme. startActivity throws when no installed app
 * handles that scheme.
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
		owner.startActivity(marketIntent);
		// Returning true marks the click as handled.
		return true;
	}
}
