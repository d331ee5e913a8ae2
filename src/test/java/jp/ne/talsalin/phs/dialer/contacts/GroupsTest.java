/*
 * Drives group management end to end: creating a group from the main activity's menu dialog with a
 * ringtone picked while the dialog is open, then reordering by drag, renaming, setting a ringtone
 * and deleting in GroupEditActivity, and finally checking the rebuilt tabs. The helpers render the
 * edit list as names, press a button inside a row, and build a long-press drag from raw touch
 * events. An account with the same name and type ContactRows writes with is registered first, so
 * the new-group dialog has an account to offer.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.group;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.idle;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.rowAt;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.R;

/** A16: create, rename, delete and reorder groups, and a group's ringtone. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Builds the result a ringtone picker returns, with the chosen URI in
     * EXTRA_RINGTONE_PICKED_URI.
     */
    static Intent picked(String uri) {
        return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri));
    }

    static String names(GroupEditActivity edit) {
        String names = "";
        for (int i = 0; i < edit.listView.getCount(); i++)
            names += ContactsTabTest.text(rowAt(edit.listView, i), R.id.groupedit_group_name) + " ";
        return names.trim();
    }

    /**
     * Clicks a button inside a row, scrolled into sight first.
     */
    static void press(GroupEditActivity edit, int position, int button) {
        rowAt(edit.listView, position).findViewById(button).performClick();
        idle();
    }

    /** Drags a row by a long press and drops it on another. */
    static void drag(ListView list, int from, int to) {
        // All three events share one down time, so the list takes them as one gesture.
        long down = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        View fromRow = list.getChildAt(from), toRow = list.getChildAt(to);
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromRow.getTop() + 5, 0));
        // Advancing the looper a second with the finger down lets the long press fire and start
        // the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Move and up both land 5 pixels into the target row, dropping the dragged row there.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, toRow.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toRow.getTop() + 5, 0));
        idle();
    }

    @Test
    public void createRenameRingtoneReorderAndDelete() throws Exception {
        AppHost host = new AppHost();
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("me@example.com", "com.example"));
        String friends = group("Friends");
        contact("Smith", null, null, null, new String[] {friends}, null);
        ActivityController<BTPhsActivity> main = Robolectric.buildActivity(BTPhsActivity.class, host.launcher("ContactsAlias")).setup();
        ContactsFragment tab = (ContactsFragment) main.get().getFragmentManager().findFragmentByTag("contacts");

        // New group: a name, the account, and a ringtone picked while the dialog waits.
        shadowOf(main.get()).clickMenuItem(R.id.menu_groupadd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.group_dialog_name)).setText("Family");
        ListView accounts = (ListView) dialog.findViewById(R.id.group_dialog_accounts);
        // Position 1 is taken as the registered account; the new group's account type is checked
        // below.
        accounts.performItemClick(rowAt(accounts, 1), 1, 0);
        dialog.findViewById(R.id.group_dialog_ringtone).performClick();
        Intent picker = shadowOf(main.get()).getNextStartedActivity();
        // The activity is stopped around the result and restarted after it, and the dialog must
        // still be showing afterwards.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, picked("content://media/internal/audio/media/7"));
        main.start().resume();
        idle();
        assertTrue(dialog.isShowing());
        yes();
        // The group without a stored order comes first; the new one, stored without a priority, last.
        assertEquals("All:1 Friends:1 Family:0 Other:0", ContactsTabTest.tabs(tab));
        // Index 1 is Family, after Friends, which has no stored order.
        GroupData family = (GroupData) ContactManager.getInstance().loadAllGroups().get(1);
        assertEquals("com.example", family.getAccountType());
        assertEquals("content://media/internal/audio/media/7", ContactManager.getInstance().getGroupRingtone(family.getId()));

        // The user looks at the Friends tab, then edits the groups and deletes Friends.
        LinearLayout tabs = (LinearLayout) tab.rootView.findViewById(android.R.id.tabs);
        // Friends is selected first, so the later deletion removes the tab being shown.
        tabs.getChildAt(1).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.menu_groupedit);
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Friends Family", names(edit));

        // The drag stores Family before Friends but leaves the rows as they are, so position 1 is
        // still Friends when it is renamed.
        drag(edit.listView, 1, 0);
        press(edit, 1, R.id.b_groupedit_edit);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Pals");
        yes();
        // Renaming reloads the groups, in the order the drag stored.
        assertEquals("Family Pals", names(edit));
        // Position 0 is now Family; its ringtone comes from the picker result handed back next.
        press(edit, 0, R.id.b_groupedit_ringtone);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                picked("content://media/internal/audio/media/9"));
        // Position 1 is Pals, the renamed Friends.
        press(edit, 1, R.id.b_groupedit_delete);
        yes();
        assertEquals("Family", names(edit));
        assertEquals("content://media/internal/audio/media/9", ContactManager.getInstance().getGroupRingtone(family.getId()));
        // No ringtone is found for the deleted group's id.
        assertNull(ContactManager.getInstance().getGroupRingtone(friends));

        // Cycling the activity makes the tab reload its groups; Smith, now in no group, counts
        // under Other.
        main.pause().stop().start().resume();
        idle();
        assertEquals("All:1 Family:0 Other:1", ContactsTabTest.tabs(tab));
        // With the shown tab's group gone, the tab row falls back to All.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals("All", ((TextView) tab.rootView.findViewById(R.id.contacts_title)).getText().toString());
    }
}
