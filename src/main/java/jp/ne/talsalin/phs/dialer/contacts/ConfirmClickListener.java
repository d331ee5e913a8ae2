/*
 * Applies the group choices when the dialog's confirm button is pressed. The checked array is
 * shared with MultiChoiceListener, which updates it as the user toggles entries. This listener
 * collects the IDs of the groups at the checked positions of the activity's allGroups list and
 * passes them to updateGroups.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * 選択されたグループを反映する.
 * 
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ContactsDetailActivity activity;
    private final boolean[] checked;

    ConfirmClickListener(ContactsDetailActivity activity, boolean[] checked) {
        this.activity = activity;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLog.logDebugWithArgs("called.", dialog, which, Arrays.toString(checked));

        List changeGroups = new ArrayList();
        // Index i in checked must match index i in allGroups. If nothing is checked, an empty list
        // is passed on.
        for(int i=0; i<checked.length; i++) {
            if(checked[i]) {
                changeGroups.add(((GroupData) activity.allGroups.get(i)).getId());
            }
        }
        activity.updateGroups(changeGroups);
    }
}
