/*
 * Dialog cancel listener that runs a Callback when the dialog is cancelled, for example by the
 * back key; DialogUtil attaches one to each dialog it builds.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ne.talsalin.phs.dialer.ErrorHandler;

/**
 * キャンセル実行時のリスナー。<br>
 */
public class CancelListener implements DialogInterface.OnCancelListener {

	/** 対象となるActivity */
	Activity activity;
	
	/** 実行するコールバック */
	Callback callback;

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param activity
	 * @param callback
	 */
	public CancelListener(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	/* (Non javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		try{
			callback.execute();
		}catch (Exception e) {
			// An exception from the callback is shown as an error dialog on the stored activity
			// instead of leaving the cancel handler.
			ErrorHandler.showErrorDialog(activity, e);
		}
	}
}
