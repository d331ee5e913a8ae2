/*
 * Runnable wrapper that UiDispatcher uses for every task it runs: it runs the wrapped task and
 * reports any Exception it throws through ErrorHandler.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.app.Activity;
import android.content.Context;

import jp.ne.talsalin.phs.dialer.ErrorHandler;

/**
 * runOnUiThreadかけるときにcatchする
 *
 */
class SafeRunnable implements Runnable {
	
	/** 対象のContext */
	Context context;
	
	/** 実行するRunnable */
	Runnable task;
	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param context
	 * @param task
	 */
	SafeRunnable(Context context, Runnable task) {
		this.context = context;
		this.task = task;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			task.run();
		}
		catch (Exception e){
			// An Activity context gets an error dialog; any other context gets an error toast.
			if (context instanceof Activity)
				ErrorHandler.showErrorDialog((Activity) context, e);
			else
				ErrorHandler.showErrorToast(context, e);
		}
	}
}
