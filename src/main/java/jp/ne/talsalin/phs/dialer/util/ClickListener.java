/*
 * Dialog button listener that runs a Callback when its button is clicked; DialogUtil creates one
 * for each button.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ne.talsalin.phs.dialer.ErrorHandler;

/**
 * ボタンクリックリスナー。<br>
 */
public class ClickListener implements DialogInterface.OnClickListener {

	/** 対象となるActivity */
	Activity activity;
	
	/** 実行するコールバック */
	Callback callback;

	/**
	 * コンストラクタ。<br>
	 * @param activity
	 * @param callback
	 */
	public ClickListener(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	/* (Non javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			// The button index is not read, so the same callback runs whichever button this
			// listener is attached to.
			callback.execute();
		}catch (Exception e) {
			// An exception from the callback becomes an error dialog on the stored activity
			// instead of leaving the click handler.
			ErrorHandler.showErrorDialog(activity, e);
		}
	}
}
