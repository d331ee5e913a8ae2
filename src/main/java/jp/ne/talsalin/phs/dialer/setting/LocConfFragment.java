/*
 * Preference fragment that builds its screen from R.xml.loc_conf_preferences and keeps the
 * preference with key "loc_conf_check", so the host can ask it to refresh.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;

/**
 * 位置情報プリファレンスを表示するPreferenceFragment
 */
class LocConfFragment extends PreferenceFragment {

    final LocConfActivity activity;
    private LocConfPreference preference = null;

    LocConfFragment(LocConfActivity aActivity) {
        this.activity = aActivity;
    }

    /**
     * Does nothing while preference is null, which is before onCreate or after onCreate failed.
     */
    public void refreshCheck() {
        if (preference != null) {
            preference.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            /* xmlレイアウトをOptionリストに表示 */
            addPreferencesFromResource(R.xml.loc_conf_preferences);
            preference = (LocConfPreference) findPreference("loc_conf_check");
        } catch (Exception e) {
            // Any failure, including a wrong preference type at the cast, is shown as an error
            // dialog instead of being thrown.
            ErrorHandler.showErrorDialog(LocConfFragment.this.getActivity(), e);
        }
    }
}
