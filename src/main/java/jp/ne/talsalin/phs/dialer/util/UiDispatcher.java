package jp.ne.talsalin.phs.dialer.util;

import android.content.Context;
import android.os.Handler;

/**
 * UIスレッドを含有するクラスから任意のスレッドへ処理を委譲する機能を備えたクラス。
 */
public class UiDispatcher {

	/** 唯一のインスタンス */
	private static UiDispatcher instance = new UiDispatcher();

	/**
	 * Handler
	 */
	Handler handler = new Handler();

	/**
	 * 何も行わない。
	 */
	public static void prepare() {
	}
	
	/**
	 * The method "Activity.runOnUiThread(Runnable)" is inactive, in case the activity has already destroied.
	 * @param context
	 * @param runnable 別スレッドで実行したい処理
	 */
	public static void runOnUiThread(Context context, Runnable runnable) {
		// On the Context's main thread the task runs synchronously and finishes before this
		// returns.
		if(isOnMainThread(context)){
			SafeRunnable r = new SafeRunnable(context, runnable);
			r.run();
		}else{
			// The Handler belongs to the Looper of whichever thread first initialized this class.
			// Calling prepare() early on the main thread fixes that binding.
			instance.handler.post(new SafeRunnable(context, runnable));
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param runnable
	 * @param delayMillis 遅延時間（ミリ秒）
	 */
	public static void runOnUiThreadDelayed(Context context, Runnable runnable, long delayMillis) {
		// This always posts, even when called from the main thread.
		instance.handler.postDelayed(new SafeRunnable(context, runnable), delayMillis);
	}
	
	public static boolean isOnMainThread(final Context context) {
		return Thread.currentThread().equals(context.getMainLooper().getThread());
	}
}
