/*
 * Hosts the software-update preference screen and cleans up when it finishes. The fragment gets
 * this activity in its constructor, and fotaUpdatePreference stays null until the fragment fills
 * it in.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;

/**
 * ソフトウェア更新画面. Hosts FotaPreferenceFragment, which stores its FotaUpdatePreference here.
 */
public class FotaActivity extends BaseActivity {
	FotaUpdatePreference fotaUpdatePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FotaPreferenceFragment cannot be re-created from saved state (it needs this activity in
		// its constructor), so no state is restored and a new fragment is added every time.
		super.onCreate(null);
		setTitle(R.string.setting_fota);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new FotaPreferenceFragment(this)).commit();
	}

	/**
	 * Closes the dialogs and clears both FOTA listener slots, so that no later response or
	 * disconnect reaches this finished screen.
	 */
	@Override
	protected void onFinishing() {
		super.onFinishing();
		// If the preference was never stored, finishing only clears the two listeners.
		if (fotaUpdatePreference != null) {
			fotaUpdatePreference.dismissAll();
		}
		DialerSettings.getInstance().setFotaResultListener(null);
		DialerSettings.getInstance().setFotaErrorListener(null);
	}
}
