/*
 * Worker thread for ImageLoader: it blocks on the request queue, loads each request's bitmap on
 * this thread and posts a BitmapSetRunnable to show it on the UI thread. An interrupt while
 * waiting ends it.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.graphics.Bitmap;

import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * 画像を読み込むスレッド。
 */
class LoaderThread extends Thread {
	final ImageLoader loader;

	LoaderThread(final ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		AppLog.logDebug("start ...");
		try {
			while (true) {
				ImageLoadRequest request = (ImageLoadRequest) loader.requestQueue.take();
				final Bitmap bmp = request.loadBitmap();
				UiDispatcher.runOnUiThread(loader.context, new BitmapSetRunnable(this, request, bmp));
			}
		} catch (InterruptedException e) {
			AppLog.logDebug("end ...");
		}
	}
}
