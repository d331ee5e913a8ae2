/*
 * Base activity that logs its lifecycle callbacks and makes sure onFinishing runs at most once per
 * creation. Whichever of onPause or onStop first sees the activity finishing calls it, and
 * onDestroy covers any remaining case; each clears created. It also tracks whether the activity is
 * resumed, and it finishes itself when a child activity returns result code 99.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.util.AppLog;

public class BaseActivity extends Activity {

	/**
	 * True from onCreate until onFinishing has run, which keeps later callbacks from calling
	 * onFinishing a second time.
	 */
	protected boolean created = false;
	protected boolean resumed = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

		// 他のActivityでエラーが発生して終了する場合、自分も終了する
		if (resultCode == 99) {
			// Code 99 comes from ActivityResultCallback, so an error finish cascades up through
			// the BaseActivity callers.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", this);
		super.onCreate(savedInstanceState);
		created = true;
	}

	@Override
	protected void onDestroy() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onDestroy();
		// Covers a destroy without a finish request, such as a configuration change, so
		// onFinishing still runs once.
		if (created) {
			onFinishing();
			created = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onPause();
		resumed = false;
		// When finish was requested, onFinishing runs at pause, before stop and destroy; clearing
		// created stops those later callbacks from repeating it.
		if (isFinishing() && created) {
			onFinishing();
			created = false;
		}
	}

	@Override
	protected void onRestart() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onStart() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
		super.onStop();
		if (isFinishing() && created) {
			onFinishing();
			created = false;
		}
	}

	/**
	 * Override point for per-instance cleanup; the base version only logs.
	 */
	protected void onFinishing() {
		AppLog.logDebug(getClass().getSimpleName() + ":called.");
	}
}
