/*
 * Handles a click on a contact row's checkbox. It reads the contact ID stored as the checkbox tag
 * and adds it to, or removes it from, the adapter's selectedTags set to match the new checked
 * state. It then broadcasts the ANSWER action so a receiver can refresh controls that depend on
 * the selection.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * チェック状態が変わったら選択状態を更新してintentを発行する.
 * 
 */
class CheckClickListener implements View.OnClickListener {
    final ContactListAdapter adapter;
    
    CheckClickListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public void onClick(View v) {
        CompoundButton checkbox = (CompoundButton)v;
        // ContactListAdapter.getView stores the row's contact ID in this tag, and does so only
        // while checkboxes are shown.
        String tag = (String)checkbox.getTag();
        AppLog.logVerboseWithArgs("called.", tag, checkbox.isChecked(), adapter.selectedTags);
        // A CompoundButton toggles itself before its click listener runs, so checked here means
        // the row was just selected.
        if (checkbox.isChecked()) {
            adapter.selectedTags.add(tag);
        }
        else {
            adapter.selectedTags.remove(tag);
        }
        Intent action = new Intent();
        action.setAction("android.intent.action.ANSWER");
        adapter.context.sendBroadcast(action);
    }
}
