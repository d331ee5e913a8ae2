/*
 * Callback that CheckableGroup calls with itself and the view just clicked.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.view.View;

public interface CheckedListener {
    public void onChecked(CheckableGroup aGroup, View aCheck);
}
