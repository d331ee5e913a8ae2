/*
 * Gesture listener for IndexableListView that makes the list's index overlay visible on every
 * fling and then returns the default handling's result.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * フリング時にインデックスを表示する
 */
class IndexGestureListener extends GestureDetector.SimpleOnGestureListener {
	final IndexableListView listView;

	IndexGestureListener(final IndexableListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		listView.overlay.show();
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
