/*
 * Expands the activity's search view and requests focus on it, making it focusable first so the
 * request can take effect.
 */
package jp.ne.talsalin.phs.dialer.contacts;

/**
 * 検索テキストにフォーカスを設定する
 */
class SearchFocusRunnable implements Runnable {
	final ContactSearchActivity activity;
	SearchFocusRunnable(final ContactSearchActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		this.activity.searchView.setFocusable(true);
		this.activity.searchView.setIconified(false);
		this.activity.searchView.requestFocus();
	}
}
