/*
 * A ListView that draws an IndexOverlay on top of itself and gives the overlay first claim on
 * touches. The overlay exists only after setFastScrollEnabled(true). From then on it follows the
 * view's adapter, size and drawing. Touches the overlay does not take go to a lazily created
 * gesture detector and then to normal list handling.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * インデックス (IndexOverlay) を重ねて表示するリストビュー
 */
public class IndexableListView extends ListView {

	/** インデックス (setFastScrollEnabled までは null) */
	IndexOverlay overlay = null;
	GestureDetector gestureDetector = null;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * インデックスを有効にする。プラットフォームの FastScroller は使わない。
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		if (enabled) {
			if (overlay == null) {
				overlay = new IndexOverlay(getContext(), this);
				// When the overlay is first created, the current size is passed as both the new
				// size and the old size.
				overlay.setSize(getWidth(), getHeight(), getWidth(), getHeight());
			}
			// Enabling again after a disable reuses the same overlay rather than creating a new
			// one.
			overlay.show();
		} else if (overlay != null) {
			overlay.hide();
		}
	}

	/**
	 * インデックスのセクションを更新する
	 */
	public void refreshIndex() {
		if (overlay != null) {
			overlay.updateSections();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Only an overlay that already exists is told about the new adapter.
		if (overlay != null) {
			overlay.setAdapter(adapter);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (overlay != null) {
			overlay.setSize(w, h, oldw, oldh);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (overlay != null) {
			// Drawn after the list so that it appears on top of the rows.
			overlay.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch the overlay handles is consumed and reaches neither the gesture detector nor the
		// list.
		if (overlay != null && overlay.handleTouch(ev)) {
			return true;
		}
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new IndexGestureListener(this));
		}
		// The detector only observes; the list itself still receives every remaining event.
		gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
