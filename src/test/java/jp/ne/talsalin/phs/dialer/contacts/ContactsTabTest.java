/*
 * Exercises the contacts tab inside BTPhsActivity and ContactsActivity's other modes: multi-select
 * delete, picking a number for another app, and view only. Contacts come from ContactRows, and
 * every check reads rows the list adapter built; on the tab these start with a profile label and
 * its two rows, which are absent while selecting. The static helpers here are shared with the
 * search, favourites and groups tests, so changing their output changes those asserts too.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.group;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.idle;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.longPress;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.rowAt;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.RejectData;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/** A13: the contacts tab and ContactsActivity's modes. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /**
     * A 4x4 PNG; its width of 4 is how the photo check recognises the loaded bitmap in the row's
     * icon.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Launches the main activity through the ContactsAlias launcher, runs the services it started
     * and idles, then returns the fragment tagged contacts.
     */
    static ContactsFragment contactsTab(AppHost host) throws Exception {
        BTPhsActivity activity = host.launch(host.launcher("ContactsAlias"));
        host.runStartedServices();
        idle();
        return (ContactsFragment) activity.getFragmentManager().findFragmentByTag("contacts");
    }

    /**
     * Reads each tab's name and count views into Name:count pairs separated by spaces, the form
     * the tab asserts compare with.
     */
    static String tabs(ContactsFragment f) {
        LinearLayout tabs = (LinearLayout) f.rootView.findViewById(android.R.id.tabs);
        String text = "";
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View t = tabs.getChildAt(i);
            text += ((TextView) t.findViewById(R.id.tvGroupName)).getText() + ":"
                    + ((TextView) t.findViewById(R.id.tvGroupCount)).getText() + " ";
        }
        return text.trim();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void groupTabsIndexPhotosAndProfile() throws Exception {
        AppHost host = new AppHost();
        String friends = group("Friends");
        contact("田中", "タナカ", new String[] {"090-1111-2222"}, null, new String[] {friends}, png());
        contact("Smith", null, new String[] {"03-3333-4444"}, null, null, null);
        ContactsFragment f = contactsTab(host);

        assertEquals("All:2 Friends:1 Other:1", tabs(f));
        // The profile label and its two rows come first, then each section label before its contacts.
        assertEquals(7, f.listView.getCount());
        // A touch on the index strip at "た" (the 4th of 12 sections) brings that section to the top.
        float y = 16 + 3.5f * (f.listView.getHeight() - 32) / 12;
        f.listView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                f.listView.getWidth() - 15, y, 0));
        idle();
        // Position 3 is the た label, after the profile label and its two rows.
        assertEquals(3, f.listView.getFirstVisiblePosition());
        assertEquals("た", text(f.listView.getChildAt(0), R.id.tvLabel));
        View tanaka = f.listView.getChildAt(1);
        assertEquals("田中", text(tanaka, R.id.contacts_name));
        // The number is followed by the label of the mobile type that contact stored.
        assertEquals("090-1111-2222 Mobile", text(tanaka, R.id.contacts_number));
        ImageView photo = (ImageView) tanaka.findViewById(R.id.contacts_icon);
        // The icon is polled rather than checked once, until it holds a bitmap 4 pixels wide, the
        // size png made.
        AppHost.await(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 4);

        LinearLayout tabs = (LinearLayout) f.rootView.findViewById(android.R.id.tabs);
        // Child 1 is the Friends tab; its list holds only the た label and 田中, with no profile
        // rows.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals("Friends", ((TextView) f.rootView.findViewById(R.id.contacts_title)).getText().toString());
        assertEquals(2, f.listView.getCount());
        assertEquals("田中", text(rowAt(f.listView, 1), R.id.contacts_name));

        tabs.getChildAt(0).performClick();
        idle();
        // Back on All, position 1 is the first profile row, which opens ShowProfileActivity.
        f.listView.performItemClick(rowAt(f.listView, 1), 1, 0);
        assertEquals("jp.ne.talsalin.phs.dialer.setting.ShowProfileActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachLongPressAction() throws Exception {
        AppHost host = new AppHost();
        String tanaka = contact("田中", "タナカ", new String[] {"090-1111-2222"}, "t@example.com", null, null);
        // The empty favourites tab is opened first, so its fragment hears each menu choice first.
        BTPhsActivity activity = host.connect();
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("favorite");
        idle();
        tabs.setCurrentTabByTag("contacts");
        idle();
        ContactsFragment f = (ContactsFragment) activity.getFragmentManager().findFragmentByTag("contacts");

        // Title, then the action and data (or addressees) of the screen it opens, and its class when
        // it is the app's.
        String[][] actions = {
            {"Call with PHS", Intent.ACTION_CALL, "tel:09011112222", "jp.ne.talsalin.phs.dialer.phone.PhoneActivity"},
            {"Call with 3G", Intent.ACTION_CALL, "tel:09011112222", null},
            {"Edit number before call", Intent.ACTION_DIAL, "tel:09011112222", null},
            {"Send SMS", Intent.ACTION_SENDTO, "smsto:09011112222", null},
            {"Send e-mail", Intent.ACTION_SEND, "[t@example.com]", null},
            {"Edit contact", Intent.ACTION_EDIT, "content://com.android.contacts/contacts/" + tanaka, null},
        };
        for (String[] action : actions) {
            // Position 4 is 田中: the profile label, two profile rows and the た label come before
            // it.
            longPress(rowAt(f.listView, 4), action[0]);
            Intent started = shadowOf(host.app).getNextStartedActivity();
            // The title is the assertion message, so a failure names the action.
            assertEquals(action[0], action[1], started.getAction());
            // When the intent has no data, as for e-mail, the addressees in EXTRA_EMAIL are
            // compared as an array string.
            assertEquals(action[0], action[2], started.getData() != null ? started.getData().toString()
                    : Arrays.toString(started.getStringArrayExtra(Intent.EXTRA_EMAIL)));
            // Only the PHS call names a component; the other intents leave the system to choose
            // the app.
            assertEquals(action[0], action[3], started.getComponent() == null ? null : started.getComponent().getClassName());
        }

        longPress(rowAt(f.listView, 4), "Add to favourites");
        assertTrue(ContactManager.getInstance().isStarred(tanaka));
        longPress(rowAt(f.listView, 4), "Add to reject list");
        assertEquals("09011112222", ((RejectData) RejectListDao.getInstance().getAll().get(0)).getMessage());
        longPress(rowAt(f.listView, 4), "Delete contact");
        yes();
        assertTrue(ContactManager.getInstance().getContactIds().isEmpty());
        // After the only contact is deleted the list keeps 3 rows, the profile label and its two
        // rows.
        assertEquals(3, f.listView.getCount());
    }

    /**
     * ContactsActivity holds the list fragment in its layout, so it is found by id, not by the tag
     * the main activity uses.
     */
    static ContactsFragment fragment(Activity activity) {
        return (ContactsFragment) activity.getFragmentManager().findFragmentById(R.id.contacts_fragment);
    }

    @Test
    public void multiDelete() throws Exception {
        AppHost host = new AppHost();
        contact("Aoki", null, new String[] {"0311112222"}, null, null, null);
        String baba = contact("Baba", null, null, null, null, null);
        contact("Cole", null, null, null, null, null);
        ContactsFragment f = contactsTab(host);

        // The delete menu item starts ContactsActivity in selection mode; the started intent is
        // replayed into a real activity built here.
        shadowOf(f.getActivity()).clickMenuItem(R.id.menu_contacts_delete);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        ActivityController<ContactsActivity> delete = Robolectric.buildActivity(ContactsActivity.class, intent).setup();
        ContactsFragment select = fragment(delete.get());
        // [A, Aoki, Baba, Cole]: no profile rows while selecting; the delete button waits for a choice.
        assertEquals(4, select.listView.getCount());
        assertFalse(select.deleteButton.isEnabled());
        // Position 1 is Aoki and 3 is Cole; Baba at 2 stays unticked, so only Baba survives.
        select.listView.performItemClick(rowAt(select.listView, 1), 1, 0);
        idle();
        assertTrue(select.deleteButton.isEnabled());
        select.listView.performItemClick(rowAt(select.listView, 3), 3, 0);
        select.deleteButton.performClick();
        yes();

        // The selection screen finishes with RESULT_OK after the confirmation.
        assertTrue(delete.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(delete.get()).getResultCode());
        assertEquals(Arrays.asList(baba), ContactManager.getInstance().getContactIds());
    }

    @Test
    public void pickANumberForAnotherAppAndViewOnly() throws Exception {
        new AppHost();
        String tanaka = contact("田中", "タナカ", new String[] {"090-1111-2222", "03-5555-6666"}, null, null, null);

        // In pick mode a click ends the activity at once, with the chosen number as the result's
        // data URI.
        Activity pick = Robolectric.buildActivity(ContactsActivity.class, IntentFactory.pickContactIntent()).setup().get();
        ContactsFragment f = fragment(pick);
        f.listView.performItemClick(rowAt(f.listView, 1), 1, 0);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Uri number = shadowOf(pick).getResultIntent().getData();
        // getPhoneNumber turns that URI back into the first number as stored, hyphens kept.
        assertEquals("090-1111-2222", ContactManager.getInstance().getPhoneNumber(number));

        Activity view = Robolectric.buildActivity(ContactsActivity.class, IntentFactory.contactsViewIntent()).setup().get();
        f = fragment(view);
        View row = rowAt(f.listView, 1);
        // No context menu is offered in view-only mode, so nothing handles the long press.
        assertFalse(row.performLongClick());
        f.listView.performItemClick(row, 1, 0);
        Intent detail = shadowOf(view).getNextStartedActivity();
        assertEquals("content://com.android.contacts/contacts/" + tanaka, detail.getDataString());
        // The default of true in getBooleanExtra means a missing extra would also fail this check.
        assertFalse(detail.getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true));
    }
}
