/*
 * Callback that clears the ShowDialogActivity's dialog field while holding
 * ShowDialogActivity.lock, then finishes that activity outside the lock.
 */
package jp.ne.talsalin.phs.dialer.util;

/**
 * ダイアログが閉じたらActivityをFinishするようコントロールするコールバッククラス。
 */
class ActivityFinisher implements Callback {
	/** 対象のActivity */
	final ShowDialogActivity activity;
	
	/**
	 * コンストラクタ
	 * @param activity 対象のActivity
	 */
	ActivityFinisher(ShowDialogActivity activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see jp.ne.talsalin.phs.dialer.util.Callback#execute()
	 */
	@Override
	public void execute() {
		synchronized (ShowDialogActivity.lock) {
			activity.dialog = null;
		}
		activity.finish();
	}
}
