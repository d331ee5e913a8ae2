/*
 * Checks the rules under the contact screens without driving them: ContactUtils.buildIndexEntries
 * turns contacts into section headers and rows, ContactListAdapter exposes a fixed section list
 * for fast scrolling, ContactUtils.buildTabs splits the loaded groups into tabs, and GroupData
 * sorts by stored order. Only the tab test writes to the provider, through ContactRows; the index
 * and sort tests build their data in memory.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.group;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.talsalin.phs.dialer.AppHost;

/** The rules the contact screens rest on: the index, the group tabs and the order of groups. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

    /**
     * Passes the name in both of the first two places and the reading in the sixth; every other
     * field is null or 0, which is all the index rules read here.
     */
    static ContactInfo named(String name, String reading) {
        return new ContactInfo(name, name, null, null, null, reading, null, null, 0);
    }

    @Test
    public void indexSectionsFollowTheKanaRowsThenLatinThenTheRest() {
        List<ContactItem> items = ContactUtils.buildIndexEntries(Arrays.asList(named("smith", null),
                named("123", null), named("伊藤", "いとう"), named("後藤", "ゴトウ"), named("Adams", null),
                named("小川", "ぉがわ"), named("加藤", "カトウ"), named("パンダ", null)));
        String shown = "";
        // Type 0 marks a section header, printed as its sort key in brackets; any other type is a
        // contact row printed by its display name.
        for (ContactItem item : items)
            shown += item.getType() == 0 ? "[" + item.getSortKey() + "] " : item.getContact().getDisplayName() + " ";
        // Voiced and small kana join their row; readings sort within a section.
        assertEquals("[あ] 伊藤 小川 [か] 加藤 後藤 [は] パンダ [A] Adams smith [#] 123", shown.trim());

        ContactListAdapter adapter = new ContactListAdapter(RuntimeEnvironment.getApplication(), false, null);
        adapter.setItems(items);
        List<Object> sections = Arrays.asList(adapter.getSections());
        // Every kana row is listed, plus A and #, even rows with no contacts such as さ.
        assertEquals(Arrays.asList("あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ", "A", "#"), sections);
        // A's header is at 8: [あ] 0, 伊藤 1, 小川 2, [か] 3, 加藤 4, 後藤 5, [は] 6, パンダ 7.
        assertEquals(8, adapter.getPositionForSection(sections.indexOf("A")));
        // A section with no entries maps to -1 rather than to a neighbouring header.
        assertEquals(-1, adapter.getPositionForSection(sections.indexOf("さ")));
    }

    @Test
    public void eachGroupTabHoldsItsMembersAndOtherTheContactsInNone() throws Exception {
        new AppHost();
        String work = group("Work"), club = group("Club"), empty = group("Empty");
        String both = contact("Both", null, null, null, new String[] {work, club}, null);
        String worker = contact("Worker", null, null, null, new String[] {work}, null);
        String loner = contact("Loner", null, null, null, null, null);

        String tabs = "";
        // Each tab prints its name and its list of contact id strings: All holds every contact, a
        // group tab its members, Empty stays with none, and Other takes the contacts in no group.
        for (Object tab : ContactUtils.buildTabs(RuntimeEnvironment.getApplication(), ContactManager.getInstance().loadAllGroups()))
            tabs += ((TabItem) tab).getName() + ((TabItem) tab).getItems() + " ";
        assertEquals("All" + Arrays.asList(both, worker, loner) + " Work" + Arrays.asList(both, worker) + " Club"
                + Arrays.asList(both) + " Empty[] Other" + Arrays.asList(loner), tabs.trim());
    }

    @Test
    public void groupsSortByStoredOrderWithUnstoredFirstAndUnprioritisedLast() {
        List<GroupData> groups = new ArrayList<GroupData>();
        // -1: no stored row; MAX_VALUE: a row without a priority.
        int[] orders = { -1, 0x7fffffff, 3, 0 };
        // Group i gets orders[i]: group 0 has none, group 1 no priority, group 2 order 3 and group
        // 3 order 0.
        for (int i = 0; i < orders.length; i++) {
            groups.add(new GroupData(String.valueOf(i), "g" + i, null, null));
            groups.get(i).setSortOrder(orders[i]);
        }
        Collections.sort(groups);
        String ids = "";
        for (GroupData g : groups)
            ids += g.getId();
        // Sorted: 0 (unstored) first, then 3 (order 0), 2 (order 3), and 1 (MAX_VALUE) last, which
        // reads 0321.
        assertEquals("0321", ids);
    }
}
