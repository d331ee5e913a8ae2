/*
 * Carries a bitmap from the loader thread to the UI thread, where run passes the bitmap and its
 * request to the ImageLoader's displayBitmap.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.graphics.Bitmap;

/**
 * UI スレッドで画像を設定する。
 */
class BitmapSetRunnable implements Runnable {
	final LoaderThread thread;
	private final ImageLoadRequest request;
    private final Bitmap bitmap;

	BitmapSetRunnable(final LoaderThread thread,
			final ImageLoadRequest request,
            final Bitmap bitmap)
	{
		this.thread = thread;
		this.request = request;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		thread.loader.displayBitmap(request, bitmap);
	}
}
