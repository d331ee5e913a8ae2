/*
 * Drives the contact search activity: opened from the contacts tab's search button, it lists every
 * contact under section labels, filters the list as the query changes, and opens a detail screen
 * or runs long-press actions on a result. The second test checks that a number stored with a
 * leading + goes into the reject list without it, and that an unrelated incoming call still starts
 * PhoneActivity once auto reject is on. Rows are read through ContactRows.rowAt, so the looper is
 * idled before each row is checked.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.group;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.longPress;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.rowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.PhoneActivity;
import jp.ne.talsalin.phs.dialer.phone.RejectData;

/** A14: the contact search screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    /**
     * Renders every list row as text: a contact row by its contacts_name view, and a row without
     * one, a section label, as its own text in brackets.
     */
    static String names(ContactSearchActivity search) {
        String names = "";
        for (int i = 0; i < search.listView.getCount(); i++) {
            View row = rowAt(search.listView, i);
            TextView name = (TextView) row.findViewById(R.id.contacts_name);
            names += (name != null ? name.getText() : "[" + ((TextView) row).getText() + "]") + " ";
        }
        return names.trim();
    }

    @Test
    public void searchByNameReadingAndNumberThenOpenOrAct() throws Exception {
        AppHost host = new AppHost();
        String friends = group("Friends");
        String tanaka = contact("田中", "タナカ", new String[] {"090-1111-2222"}, null, null, null);
        contact("Smith", null, new String[] {"03-3333-4444"}, null, new String[] {friends}, null);
        ContactsFragment tab = ContactsTabTest.contactsTab(host);

        tab.rootView.findViewById(R.id.contact_search).performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, intent).setup().get();
        // Runs the main-looper tasks due within 100 ms, so the screen's posted set-up such as
        // focusing the query field has happened before the checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(search.searchView.hasFocus());
        assertEquals("[た] 田中 [A] Smith", names(search));

        // タナ matches 田中 through its stored reading タナカ.
        search.searchView.setQuery("タナ", false);
        assertEquals("[た] 田中", names(search));
        // 33334 is found in Smith's 03-3333-4444 only once the hyphens are dropped, so this shows
        // numbers are matched by digits.
        search.searchView.setQuery("33334", false);
        assertEquals("[A] Smith", names(search));
        // Smith is in Friends, but the group's row id is no text of Smith's.
        search.searchView.setQuery(friends, false);
        assertEquals("[た] 田中", names(search));
        search.searchView.setQuery("nobody", false);
        // With no match the message view is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvMessage).getVisibility());

        search.searchView.setQuery("田", false);
        // Position 1 is 田中, since position 0 is its section label.
        search.listView.performItemClick(rowAt(search.listView, 1), 1, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        // The detail screen opens on the contact URI ending in the id that contact returned.
        assertEquals("content://com.android.contacts/contacts/" + tanaka, detail.getDataString());
        longPress(rowAt(search.listView, 1), "Add to reject list");
        // The reject entry keeps only the digits of 090-1111-2222.
        assertEquals("09011112222", ((RejectData) RejectListDao.getInstance().getAll().get(0)).getMessage());

        search.findViewById(R.id.contacts_search_cancel).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aPlus81NumberRejectedHereLeavesOtherCallersRinging() throws Exception {
        AppHost host = new AppHost();
        // Auto reject is switched on in the default preferences before the host connects.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("auto_reject_setting", true).commit();
        contact("Sato", null, new String[] {"+819055556666"}, null, null, null);
        host.connect();
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        longPress(rowAt(search.listView, 1), "Add to reject list");
        // The + is dropped and the 81 kept, giving 819055556666.
        assertEquals("819055556666", ((RejectData) RejectListDao.getInstance().getAll().get(0)).getMessage());

        // The caller 09011112222 is not on the reject list; the test waits until some activity
        // starts and checks that it is the ringing PhoneActivity.
        host.router.incomingCall("09011112222");
        Intent[] ring = new Intent[1];
        // The one-element array lets the lambda store the started intent; await keeps polling
        // until one is there.
        AppHost.await(() -> (ring[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(PhoneActivity.class.getName(), ring[0].getComponent().getClassName());
    }
}
