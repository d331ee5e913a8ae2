/*
 * Two containers that FlowManager fills: a stacked top area and a single-view bottom area.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.view.ViewGroup;

public class FlowViews {
	public ViewGroup topView;
	public ViewGroup bottomView;
}
