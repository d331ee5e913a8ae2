/*
 * Test menu preference screen loaded from testmenu_prererences. Toggling test_mode passes the new
 * boolean to TestModeController.setTestMode, and clicking test_mode_fota_url_send sends the
 * test_mode_fota_url string from the default shared preferences as a TEST_MODE_FOTA_URL test
 * commit.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;

public class TestMenuFragment extends PreferenceFragment
    implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugWithArgs("called.", savedInstanceState);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.testmenu_prererences);

        // Both keys must be present in the XML resource, since the listeners are attached to the
        // looked-up preferences directly.
        Preference testOpt = findPreference("test_mode");
        testOpt.setOnPreferenceChangeListener(this);

        Preference fotaSendBtn = findPreference("test_mode_fota_url_send");
        fotaSendBtn.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        AppLog.logDebugWithArgs("called.", newValue);
        // Returning true lets the preference store the new value; setTestMode acts only when the
        // value differs from the controller's current state.
        TestModeController.getInstance().setTestMode(((Boolean) newValue).booleanValue());
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppLog.logDebugWithArgs("called.", preference);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If no URL was ever saved, null is passed on to requestTestCommit.
        String fotaUrl = sp.getString("test_mode_fota_url", null);

        TestModeController.getInstance().requestTestCommit(
                CommonDefine.TEST_MODE_FOTA_URL, fotaUrl);

        return true;
    }
}
