/*
 * Static helpers that log an exception and show the standard fatal-error text as a dialog or a
 * toast. It also holds a check that turns router library result codes into ResultException.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.prilevio.btrouter.CommonDefine;

import java.util.Arrays;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class ErrorHandler {

	public static AlertDialog showErrorDialog(Activity parent, Throwable t) {
		AppLog.logException("fatalError. " + parent.getClass().getSimpleName(), t);
		// The dialog receives ActivityResultCallback, which finishes the parent with result code
		// 99.
		return DialogUtil.showErrorDialog(parent,
				buildErrorMessage(parent, t), new ActivityResultCallback(parent));
	}

	public static Toast showErrorToast(Context context, Throwable t) {
		AppLog.logException("fatalError. " + context.getClass().getSimpleName(), t);
		return DialogUtil.showToast(context, buildErrorMessage(context, t));
	}

	public static String buildErrorMessage(Context context, Object... args) {
		StringBuilder sb = new StringBuilder(80);
		sb.append(context.getString(R.string.fatal_error_message));
		// Example: a single throwable t gives the message text, a newline, then "[" + t + "]" as
		// printed by Arrays.toString.
		if (args != null && args.length > 0) {
			sb.append("\n");
			sb.append(Arrays.toString(args));
		}
		return sb.toString();
	}

	/**
	 * 戻り値のエラーチェック。<br>
	 *  <li>0 : 成功
	 *  <li>-11 : 成功(接続無し)
	 *  <li>それ以外、失敗
	 * @param api
	 * @param result
	 */
	public static void checkResult(String api, int result) {
		switch (result) {
		// 成功
		case CommonDefine.BC_OK:
		case CommonDefine.BC_ERR_NO_LINK:
			break;
		default:
			throw new ResultException(api, result);
		}
	}

}
