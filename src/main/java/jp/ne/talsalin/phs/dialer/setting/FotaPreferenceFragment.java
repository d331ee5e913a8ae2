/*
 * Firmware update preference screen: it inflates fota_preferences, keeps the update_start entry
 * enabled and the software_version title filled only while the Bluetooth link is connected, and
 * hands clicks on update_start to a FotaUpdatePreference stored on the owning FotaActivity. While
 * it is alive it is the FOTA screen listener of DialerSettings, so connect and disconnect events
 * change the same two preferences that onCreate sets up.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;

class FotaPreferenceFragment extends PreferenceFragment implements FotaScreenListener{

	final FotaActivity activity;
	FotaPreferenceFragment(FotaActivity aActivity) {
		activity = aActivity;
	}
	
	@Override
	public void onDisconnected() {
		// While disconnected the version title is formatted with an empty string, so the version
		// kept in DialerSettings is not shown.
		PreferenceScreen screen = (PreferenceScreen)findPreference("update_start");
		PreferenceScreen sw_version = (PreferenceScreen)findPreference("software_version");
		screen.setEnabled(false);
		sw_version.setTitle(String.format(getActivity().getString(R.string.software_version), ""));
	}

	@Override
	public void onConnected() {		
		PreferenceScreen screen = (PreferenceScreen)findPreference("update_start");
		PreferenceScreen sw_version = (PreferenceScreen)findPreference("software_version");
		screen.setEnabled(true);
		String version=DialerSettings.getInstance().getFwVersion();
		sw_version.setTitle(String.format(getActivity().getString(R.string.software_version), version));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.fota_preferences);

			PreferenceScreen screen = (PreferenceScreen)findPreference("update_start");
			PreferenceScreen sw_version = (PreferenceScreen)findPreference("software_version");
			// The starting state comes from BTConnManager because no connection event may arrive
			// while this screen is open.
			if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED) {
				screen.setEnabled(false);
				sw_version.setTitle(String.format(getActivity().getString(R.string.software_version), ""));
			}
			else {
				screen.setEnabled(true);
				String version=DialerSettings.getInstance().getFwVersion();
				sw_version.setTitle(String.format(getActivity().getString(R.string.software_version), version));
			}
			
			activity.fotaUpdatePreference = new FotaUpdatePreference(getActivity(),screen);
			screen.setOnPreferenceClickListener(activity.fotaUpdatePreference);
			
			DialerSettings.getInstance().setFotaScreenListener(this);
		} catch (Exception e) {
			ErrorHandler.showErrorToast(getActivity(), e);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clears the slot so DialerSettings stops calling a destroyed fragment.
		DialerSettings.getInstance().setFotaScreenListener(null);
	}

}
