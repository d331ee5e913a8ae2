/*
 * Walks the favourites tab through its whole cycle: ten starred contacts fill a page of nine and a
 * page of one, the add button opens FavoriteUpdateActivity, which starts the selection screen
 * itself, and removal works both from a row's menu and from the removal screen. Each activity is
 * built by hand from the intent the previous one started, and results are handed back with
 * receiveResult, so the steps must run in this order. The main activity is paused and resumed
 * before the pages are read again after the provider changes.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.idle;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.longPress;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.resolver;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.rowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.R;

/** A17: the favourites tab's pages, adding through the selection screen, and removing. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Prints each page's size from f.pages, bracketing the page whose dot is selected; [9] 1 means
     * the first of two pages is shown.
     */
    static String pages(FavoriteFragment f) {
        LinearLayout dots = (LinearLayout) f.rootView.findViewById(R.id.favorite_pagenavi_layout);
        String pages = "";
        for (int i = 0; i < dots.getChildCount(); i++)
            pages += (dots.getChildAt(i).isSelected() ? "[" : "") + f.pages.get(i).size() + (dots.getChildAt(i).isSelected() ? "] " : " ");
        return pages.trim();
    }

    @Test
    public void pagesAddThroughSelectionAndRemove() throws Exception {
        AppHost host = new AppHost();
        String first = null;
        for (int i = 0; i < 10; i++) {
            String id = contact("Fan" + i, null, new String[] {"0311110" + i}, null, null, null);
            ContentValues starred = new ContentValues();
            starred.put(Contacts.STARRED, 1);
            // Stars the contact by updating the contact row whose id contact returned.
            resolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id)), starred, null, null);
            // Keeps the first id; Fan9's detail URI is later expected to end in first + 9.
            first = first == null ? id : first;
        }
        // Zed is not starred, so it is the one contact left to add.
        String zed = contact("Zed", null, null, null, null, null);
        ActivityController<BTPhsActivity> main = Robolectric.buildActivity(BTPhsActivity.class, host.launcher("PhoneAlias")).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("favorite");
        idle();
        FavoriteFragment f = (FavoriteFragment) main.get().getFragmentManager().findFragmentByTag("favorite");

        // Nine to a page; the page shown is marked.
        assertEquals("[9] 1", pages(f));
        f.viewPager.setCurrentItem(1);
        idle();
        assertEquals("9 [1]", pages(f));
        // The pager's child 1 is taken as the second page's list.
        ListView page = (ListView) f.viewPager.getChildAt(1);
        assertEquals("Fan9", ContactsTabTest.text(rowAt(page, 0), R.id.contacts_name));
        page.performItemClick(rowAt(page, 0), 0, 0);
        assertTrue(shadowOf(main.get()).getNextStartedActivity().getDataString().endsWith("/contacts/" + (Long.parseLong(first) + 9)));

        // Adding: the selection screen opens with the favourites ticked; Zed is ticked too.
        f.rootView.findViewById(R.id.b_favorite_add).performClick();
        ActivityController<FavoriteUpdateActivity> add = Robolectric.buildActivity(FavoriteUpdateActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // FavoriteUpdateActivity starts the selection screen on creation; that intent builds the
        // screen and later matches the result handed back.
        Intent selectIntent = shadowOf(add.get()).getNextStartedActivity();
        Activity select = Robolectric.buildActivity(ContactsActivity.class, selectIntent).setup().get();
        ContactsFragment selection = ContactsTabTest.fragment(select);
        // The ten current favourites come preselected.
        assertEquals(10, selection.selectedIds.size());
        // Position 11 is Zed: one A label for all the Latin names, then Fan0 to Fan9, then Zed.
        selection.listView.performItemClick(rowAt(selection.listView, 11), 11, 0);
        select.findViewById(R.id.contacts_ok).performClick();
        // Hands the selection screen's result back to the update activity, which stars Zed and
        // finishes.
        shadowOf(add.get()).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(add.get().isFinishing());
        assertTrue(ContactManager.getInstance().isStarred(zed));
        main.pause().resume();
        idle();
        // 11 favourites: 9 on the first page and 2 on the second, which stays shown.
        assertEquals("9 [2]", pages(f));

        // Removing: one from its menu, one through the removal screen.
        page = (ListView) f.viewPager.getChildAt(1);
        // Position 1 on the second page is Zed, after Fan9 at 0.
        longPress(rowAt(page, 1), "Remove from favourites");
        assertFalse(ContactManager.getInstance().isStarred(zed));
        shadowOf(main.get()).clickMenuItem(R.id.menu_remove);
        Activity remove = Robolectric.buildActivity(FavoriteUpdateActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView list = (ListView) remove.findViewById(R.id.favorite_update_list);
        // Ticking position 1 and pressing OK unstars the first contact, Fan0.
        list.performItemClick(rowAt(list, 1), 1, 0);
        remove.findViewById(R.id.favorite_update_ok).performClick();
        assertFalse(ContactManager.getInstance().isStarred(first));
        main.pause().resume();
        idle();
        // Nine favourites remain, which fit on one page.
        assertEquals("[9]", pages(f));
    }
}
