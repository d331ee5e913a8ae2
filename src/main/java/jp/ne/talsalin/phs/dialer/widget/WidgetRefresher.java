package jp.ne.talsalin.phs.dialer.widget;

import android.content.Context;

/**
 * Redraws a view of the current pictogram state.
 */
public interface WidgetRefresher {
	/**
	 * Called with the context stored by WidgetController.initialize().
	 */
	void refresh(Context context);
}
