/*
 * Makes a set of views behave as one single-choice group: a click forwarded to onClick checks that
 * view, unchecks every other one and then notifies the listener. Views that implement Checkable
 * use their checked state; any other view uses its selected state.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.view.View;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CheckableGroup implements View.OnClickListener {

    List views = new ArrayList();
    CheckedListener listener;

    public void clear() {
        this.views.clear();
    }

    /**
     * If the new view arrives checked, all views already held are unchecked first, so the new one
     * is left as the only checked member.
     */
    public void add(View aChecked) {
        if (isChecked(aChecked)) {
            this.clearChecked();
        }
        this.views.add(aChecked);
    }

    void setChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setSelected(checked);
        }
    }

    public void setListener(CheckedListener aListener) {
        this.listener = aListener;
    }

    public void checkFirst() {
        if (!this.views.isEmpty()) {
            check((View) this.views.get(0));
        }
    }

    /**
     * Only a view equal to aCheck ends up checked; passing null or a view outside the group
     * unchecks them all, which is how clearChecked works.
     */
    public void check(View aCheck) {
        for (Iterator i = this.views.iterator(); i.hasNext();) {
            View v = (View) i.next();
            setChecked(v, v.equals(aCheck));
        }
    }

    public View getChecked() {
        for (Iterator i = this.views.iterator(); i.hasNext();) {
            View v = (View) i.next();
            if (isChecked(v)) {
                return v;
            }
        }
        return null;
    }

    boolean isChecked(View aView) {
        if (aView instanceof Checkable) {
            return ((Checkable) aView).isChecked();
        }
        return aView.isSelected();
    }

    public void clearChecked() {
        this.check(null);
    }

    void notifyListener(View aChecked) {
        // A null view is never reported, so onClick(null) unchecks everything without notifying.
        if (this.listener != null && aChecked != null) {
            this.listener.onChecked(this, aChecked);
        }
    }

    @Override
    public void onClick(View aView) {
        this.check(aView);
        this.notifyListener(aView);
    }
}
