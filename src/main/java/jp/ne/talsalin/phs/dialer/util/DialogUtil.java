package jp.ne.talsalin.phs.dialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.talsalin.phs.dialer.R;

/**
 * ダイアログ表示処理のユーティリティクラス。
 */
public class DialogUtil {

	/** デフォルトのコールバック */
	public static final Callback defaultCallback = new LoggingCallback();
	
	/**
	 * カスタムダイアログを表示する。
	 * @param activity
	 * @param resid アイコンのリソースID
	 * @param title
	 * @param content
	 * @param listener 実行するCallback
	 * @return
	 */
	public static AlertDialog showCustomDialog(Activity activity, int resid, String title, View content, Callback listener) {
		// OK and cancel run the same listener, so it fires once however the dialog is closed. Pass
		// defaultCallback rather than null, because a null callback throws inside the listener and
		// shows an error dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(resid).setTitle(title).setView(content);
		builder.setPositiveButton(activity.getString(R.string.button_ok), new ClickListener(activity, listener));
		builder.setOnCancelListener(new CancelListener(activity, listener));
		builder.setCancelable(true);
		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}
	
	/**
	 * メッセージを表示するダイアログを表示する<br>
	 * 
	 * @param activity
	 * @param resid アイコンリソースID
	 * @param title ダイアログのタイトル
	 * @param message 表示するメッセージ
	 * @param listener 実行するCallback
	 * @return
	 */
	public static AlertDialog showMessageDialog(Activity activity, int resid, String title, String message, Callback listener) {
		AlertDialog.Builder builer = new AlertDialog.Builder(activity);
		builer.setIcon(resid).setTitle(title).setMessage(message);
		builer.setPositiveButton(activity.getString(R.string.button_ok), new ClickListener(activity, listener));
		builer.setOnCancelListener(new CancelListener(activity, listener));
		builer.setCancelable(true);
		AlertDialog dlg = builer.create();
		dlg.show();
		return dlg;
	}
	
	/**
	 * YesNoボタン付きの問い合わせダイアログを表示する。
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 * @param yesCallback YesボタンをクリックしたCallback
	 * @param noCallback NoボタンまたはCancelをクリックしたCallback
	 * @return
	 */
	public static AlertDialog showYesNoDialog(
			Activity activity, String title, String message, Callback yesCallback, Callback noCallback) {
		AlertDialog.Builder builer = new AlertDialog.Builder(activity);
		builer.setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(message);
		builer.setPositiveButton(activity.getString(R.string.button_yes), new ClickListener(activity, yesCallback));
		builer.setNegativeButton(activity.getString(R.string.button_no), new ClickListener(activity, noCallback));
		// A back-key cancel counts as No and runs noCallback.
		builer.setOnCancelListener(new CancelListener(activity, noCallback));
		builer.setCancelable(true);
		AlertDialog dialog = builer.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * エラーダイアログを表示する。
	 * @param activity
	 * @param message
	 * @param listener
	 * @return
	 */
	public static AlertDialog showErrorDialog(Activity activity, String message, Callback listener) {
		return showMessageDialog(
				activity, android.R.drawable.ic_dialog_alert, activity.getString(R.string.win_title_error), message, listener);
	}
	
	/**
	 * 警告ダイアログを表示する。
	 * @param activity
	 * @param message
	 * @param listener
	 * @return 表示したダイアログ
	 */
	public static AlertDialog showWarningDialog(Activity activity, String message, Callback listener) {
		return showMessageDialog(
				activity, android.R.drawable.ic_dialog_alert, activity.getString(R.string.win_title_warn), message, listener);
	}
	
	/**
	 * 情報ダイアログを表示する。
	 * @param activity
	 * @param message
	 * @param listener
	 * @return 表示したダイアログ
	 */
	public static AlertDialog showInfoDialog(Activity activity, String message, Callback listener) {
		return showMessageDialog(
				activity, android.R.drawable.ic_dialog_info, activity.getString(R.string.win_title_info), message, listener);
	}
	
	/**
	 * プログレス（処理中）ダイアログを表示する。<br>
	 * 
	 * @param activity
	 * @param message
	 * @return 表示したダイアログ
	 */
	public static ProgressDialog showProgressDialog(Activity activity, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		// The user cannot dismiss this dialog; the caller must call dismiss().
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		return dialog;
	}
	
	/**
	 * トーストを表示する。
	 * @param context
	 * @param message
	 * @return
	 */
	public static Toast showToast(Context context, String message) {
		// Uses LENGTH_LONG; the returned Toast can be cancelled early.
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}
	
	//typefaceは一箇所だけ保持する
	/** Typeface */
	static Typeface typeface;
	
	/**
	 * Fontをロードする。
	 * @param context
	 */
	public static void loadTypeface(Context context) {
		// Loaded once into the shared static field. Calling applyTypeface before this passes null,
		// which leaves the platform default.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MTLmr3m.ttf");
	}
	
	/**
	 * Fontを適用する。
	 * @param view
	 */
	public static void applyTypeface(View view) {
		
		//レイアウトの全ての部品に再帰的にTypefaceを適用
		if (view instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) view;
			
			// Recurses into children. The group itself is left unchanged, and only TextView
			// descendants, buttons included, get the typeface.
			for (int i = 0; i < g.getChildCount(); i++)
				applyTypeface(g.getChildAt(i));
			return;
		}
		
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			text.setTypeface(typeface);
		}
	}
}
