/*
 * Keeps the fragment's delete button in step with its selection: on each broadcast with the ANSWER
 * action, it enables the button only while the fragment's selectedIds set is non-empty. Broadcasts
 * with any other action are ignored.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * intentを受け取る.
 * 
 */
class AnswerReceiver extends BroadcastReceiver {
    final ContactsFragment fragment;
    AnswerReceiver(ContactsFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // CheckClickListener sends this same action after every checkbox click, so the button is
        // rechecked on each toggle.
        if ("android.intent.action.ANSWER".equals(action)) {
            if(fragment.selectedIds.isEmpty()) {
                fragment.deleteButton.setEnabled(false);
            } else {
                fragment.deleteButton.setEnabled(true);
            }
        }
    }
}
