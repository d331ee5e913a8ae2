/*
 * Callback that ends the given activity with result code 99, which BaseActivity.onActivityResult
 * treats as a signal to finish as well.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Activity;

import jp.ne.talsalin.phs.dialer.util.Callback;

class ActivityResultCallback implements Callback {

	private final Activity activity;

	ActivityResultCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void execute() {
		activity.setResult(99);
		activity.finish();
	}
}
