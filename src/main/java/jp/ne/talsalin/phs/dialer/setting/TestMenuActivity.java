/*
 * Activity that sets its title and places TestMenuFragment as its whole content.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;

/**
 * テストメニュー画面. Hosts TestMenuFragment.
 */
public class TestMenuActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.test_menu_title);
		// A restored activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			// Replacing android.R.id.content puts the fragment in the activity's root view without
			// a layout file.
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new TestMenuFragment()).commit();
		}
	}
}
