package jp.ne.talsalin.phs.dialer.util;

import android.util.Log;

import java.util.Arrays;

/**
 * ログ出力機能を提供するクラス。
 * アプリケーションで使用するログは全てこのクラス経由で出力するようにすることで、
 * デバッグモードを柔軟に変更するなどの対応が可能。
 */
public class AppLog {

	/**
	 * All levels share this tag, so Log.isLoggable decides per tag. By default only INFO and above
	 * pass, so verbose and debug output needs the tag's level lowered on the device.
	 */
	private static final String TAG = "BTPhsDialer";

	/**
	 * 呼び出し元の情報を付加したログメッセージを生成する。
	 * @param stackElement 呼び出し元のスタック
	 * @param msg メッセージ
	 * @return 整形したメッセージ
	 */
	private static String formatLogMessage(StackTraceElement stackElement, String msg){
		// Builds text such as "(Foo.java:42 bar) msg" from the caller's stack frame.
		StringBuilder sb = new StringBuilder(80);
		sb.append('(').append(stackElement.getFileName())
			.append(':').append(stackElement.getLineNumber())
			.append(' ').append(stackElement.getMethodName())
			.append(')').append(' ').append(msg);
		return sb.toString();
	}
	
	/**
	 * 引数を文字列に変換する。
	 * @param args
	 * @return 引数の文字列表現
	 */
	public static String formatArgs(Object... args){
		// A null array gives "null", and no varargs gives "[]".
		return Arrays.toString(args);
	}
	
	// VERBOSE
	/**
	 * 冗長なデバッグログ
	 * @param msg
	 */
	public static void logVerbose(String msg) {
		if (isVerboseLoggable()) {
			// Index 2 in getCallerStackElement is the caller only because it is called directly
			// from this public method. Adding a wrapper layer would shift the frame.
			Log.v(TAG, formatLogMessage(getCallerStackElement(), msg));
		}
	}
	
	/**
	 * 例外ログ
	 * @param msg
	 * @param th
	 */
	public static void logException(String msg, Throwable th){
		if (isErrorLoggable()) {
			Log.e(TAG, msg, th);
		}
	}

	/**
	 * 冗長なデバッグログ
	 * @param msg
	 * @param args 出力したいメソッド引数
	 */
	public static void logVerboseWithArgs(String msg, Object... args) {
		if (isVerboseLoggable()) {
			// Example: ("called.", 1, true) logs "called. [1, true]". The string is built only
			// inside the level check.
			msg = msg + " " + Arrays.toString(args);
			Log.v(TAG, formatLogMessage(getCallerStackElement(), msg));
		}
	}
	
	/**
	 * VERBOSEログが出力可能かどうかを返す。
	 * @return 出力可能な場合true
	 */
	public static boolean isVerboseLoggable() {
		return Log.isLoggable(TAG, Log.VERBOSE);
	}
	
	// DEBUG
	/**
	 * デバッグログ
	 * @param msg
	 */
	public static void logDebug(String msg) {
		if (isDebugLoggable()) {
			Log.d(TAG, formatLogMessage(getCallerStackElement(), msg));
		}
	}

	/**
	 * デバッグログ
	 * @param msg
	 * @param args 出力したいメソッド引数
	 */
	public static void logDebugWithArgs(String msg, Object... args) {
		if (isDebugLoggable()) {
			msg = msg + " " + Arrays.toString(args);
			Log.d(TAG, formatLogMessage(getCallerStackElement(), msg));
		}

	}

	/**
	 * DEBUGログが出力可能かどうかを返す。
	 * @return 出力可能な場合true
	 */
	public static boolean isDebugLoggable() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	// INFO
	/**
	 * 情報ログ
	 * @param msg
	 */
	public static void logInfo(String msg) {
		if (isInfoLoggable()) {
			// Info, warning and error output carries no caller prefix, unlike verbose and debug.
			Log.i(TAG, msg);
		}
	}

	/**
	 * INFOログが出力可能かどうかを返す。
	 * @return 出力可能な場合true
	 */
	public static boolean isInfoLoggable() {
		return Log.isLoggable(TAG, Log.INFO);
	}


	// WARNING
	/**
	 * 警告ログ
	 */
	public static void logWarning(String msg) {
		if (isWarningLoggable()) {
			Log.w(TAG, msg);
		}
	}

	/**
	 * WARNログが出力可能かどうかを返す。
	 * @return 出力可能な場合true
	 */
	public static boolean isWarningLoggable() {
		return Log.isLoggable(TAG, Log.WARN);
	}

	// Error
	/**
	 * エラーログ
	 */
	public static void logError(String msg) {
		if (isErrorLoggable()) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * ERRORログが出力可能かどうかを返す。
	 * @return 出力可能な場合true
	 */
	public static boolean isErrorLoggable() {
		return Log.isLoggable(TAG, Log.ERROR);
	}
	
	/**
	 * 
	 * @return スレッドのスタック
	 */
	private static StackTraceElement getCallerStackElement(){
		// Exceptionを生成して、現在のスタックを取得する。
		// index=2:AppLogのメソッドを直接呼び出したメソッドのスタック
		return new Exception().getStackTrace()[2];
	}
}
