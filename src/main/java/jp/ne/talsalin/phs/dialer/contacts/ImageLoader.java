/*
 * Loads contact photos off the UI thread and shows them in ImageViews that may be recycled. load
 * tags the view with the contact id and queues a request. LoaderThread takes requests, fetches
 * each bitmap and posts it back, and displayBitmap sets the bitmap only if the view's tag still
 * matches, so a view reused for another contact is not overwritten by a stale photo. Requests are
 * served only between start and stop.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.ArrayBlockingQueue;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * 連絡先画像の読み込みクラス。
 * ビューを維持したまま、連絡先画像を随時読み込んで表示する。
 */
public class ImageLoader {

	/**
	 * このスレッドが維持するビューと、読み込むべき連絡先 ID を格納するキュー
	 */
	ArrayBlockingQueue requestQueue = new ArrayBlockingQueue(20);
	/**
	 * このオブジェクトが依存する Context
	 */
	Context context;
	/**
	 * 実行スレッド
	 */
	LoaderThread loaderThread;

	/**
	 * インスタンスを構築する。
	 *
	 * @param context
	 * 	... 依存する Context
	 */
	public ImageLoader(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 連絡先画像読み込みスレッドを起動する
	 */
	public void start() {
		AppLog.logDebug("called.");
		if (loaderThread == null) {
			loaderThread = new LoaderThread(this);
			loaderThread.start();
		}
	}

	/**
	 * 連絡先画像の読み込み要求を発行する。
	 *
	 * @param view
	 * 	... ビュー
	 * @param contactId
	 * 	... 連絡先 ID
	 */
	public void load(ImageView view, String contactId) {
		AppLog.logVerboseWithArgs("called.", contactId);
		ImageLoadRequest request = new ImageLoadRequest(view, contactId);
        enqueue(request);
	}

    public void enqueue(ImageLoadRequest request) {
        request.view.setTag(request.contactId);
        // When 20 requests are already waiting, the oldest one is dropped and the offer is
        // retried, so the newest requests win.
        if (!requestQueue.offer(request)) {
            // キューが満杯の場合は、最も古いエントリを削除する
            requestQueue.poll();
            enqueue(request);
        }
    }

    /**
	 * ビューのタグが要求の連絡先 ID と一致する場合のみ画像を設定する
	 */
	  protected void displayBitmap(ImageLoadRequest request,
			Bitmap bmp)
		{
	        Object tag = request.view.getTag();
	        AppLog.logDebugWithArgs("contactId check.", request.contactId, tag);
			if (request.contactId.equals(tag)) {
	            request.view.setImageBitmap(bmp);
	        }
		}

	/**
	 * 連絡先画像読み込みスレッドを停止する。
	 */
	public void stop() {
		AppLog.logDebug("called.");
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

}
