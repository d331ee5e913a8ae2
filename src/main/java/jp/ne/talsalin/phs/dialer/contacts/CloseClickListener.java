/*
 * Click listener that finishes the ContactSearchActivity it was built with, closing that screen.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.view.View;

/**
 * クリックで画面を閉じる
 */
class CloseClickListener implements View.OnClickListener {
	final ContactSearchActivity activity;
	CloseClickListener(final ContactSearchActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
