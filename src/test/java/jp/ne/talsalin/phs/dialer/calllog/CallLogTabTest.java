/*
 * Runs the call-log tab end to end as a user would. The activity links to the router, calls arrive
 * in both stores, and the test reads rows off laid-out ExpandableListViews. It long-presses rows,
 * answers confirm dialogs and drives menus. The helpers share the activity and root fields, so
 * root must be set from the calllog fragment before any helper is used. Each step asserts on what
 * the steps before it left in the stores.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneActivity;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.phone.RejectData;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.VoiceDataPlayActivity;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * Job A12: the call-log tab, as a user runs it, over calls taken and made through the app with the
 * router stand-in, the phone's own call log and a voicemail message.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTabTest {

    BTPhsActivity activity;
    /**
     * The calllog fragment's view, set once its tab is shown; tabs, list, row, rows and
     * contextItem all look up views inside it.
     */
    View root;

    @Test
    public void callLogTabListsGroupsDetailsDeletesCallsBackRejectsSortsAndPlaysVoicemail() throws Exception {
        AppHost host = new AppHost();
        ActivityController<BTPhsActivity> launch = Robolectric.buildActivity(BTPhsActivity.class,
                host.launcher("PhoneAlias")).setup();
        activity = launch.get();
        // Runs the services the launch asked for; the wait after it needs the link they bring up.
        host.runStartedServices();
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);

        // Taken: two missed calls the router reports, and a voicemail message.
        host.router.missedCalls(new String[] {"0312345678", "24-03-05 09:07:02"},
                new String[] {"0312345678", "24-03-05 10:07:02"});
        // The router's two missed calls come from one number an hour apart, and each must become
        // its own app history row before the test goes on.
        AppHost.await(() -> CallLogDao.getInstance().getAllHistory().size() == 2);
        // Sets up a recorded incoming call, an empty wav file of the same name in the files
        // directory and a recording row tied to the history id. The media info gives that file a
        // 3000 ms length so a player can prepare it.
        CallLogEntry voicemail = PhoneCallHelper.recordCall("0398765432", "", "",
                HistoryClassification.PHS_INCOMMING_RECORD, (byte) 0, "2024-03-05.12:30:00");
        new File(host.app.getFilesDir(), "vm1.wav").createNewFile();
        RecordingDao.getInstance().insert(new CallRecord(voicemail.getId(), "vm1.wav", "0398765432",
                "2024-03-05.12:30:00", 0, 0, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(host.app.getFilesDir(), "vm1.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The voicemail caller is a contact. The phone's own call log: two mobile calls out, one
        // in from a +81 number, one withheld.
        ContentResolver resolver = host.app.getContentResolver();
        // Creates a raw contact with a name and a mobile number equal to the voicemail caller, so
        // that row shows the name before the number.
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_TYPE, "com.example");
        v.put(RawContacts.ACCOUNT_NAME, "user@example.com");
        long contact = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, contact);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, "Hanako");
        resolver.insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, contact);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, "0398765432");
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, v);
        phoneLog(host, "09055556666", CallLog.Calls.OUTGOING_TYPE, "2024-03-05.11:00:00", 30);
        phoneLog(host, "09055556666", CallLog.Calls.OUTGOING_TYPE, "2024-03-05.11:30:00", 40);
        phoneLog(host, "+81901234567", CallLog.Calls.INCOMING_TYPE, "2024-03-05.12:00:00", 65);
        // The -2 call's row shows the text getUnnotifyReason gives for reason 0 in place of a
        // number.
        phoneLog(host, "-2", CallLog.Calls.MISSED_TYPE, "2024-03-05.08:00:00", 0);

        // All: newest first; missed calls stand alone, calls in a row to one number form a group.
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("calllog");
        // Idling lets the tab change create the fragment before its view is fetched.
        idle();
        root = activity.getFragmentManager().findFragmentByTag("calllog").getView();
        assertEquals(0, tabs().getCurrentTab());
        List<String> all = rows(R.id.calllog_tab1);
        // Worked order: voicemail at 12:30, then the +81 call at 12:00, then the two 09055556666
        // calls at 11:30 and 11:00 as one group. After them come the missed calls at 10:07 and
        // 09:07 as separate rows, then the -2 call at 08:00.
        assertEquals(6, all.size());
        assertEquals("Hanako 0398765432 2024/03/05 12:30", all.get(0));
        assertTrue(all.get(2), all.get(2).startsWith("09055556666 (2)"));
        assertTrue(all.get(3), all.get(3).startsWith("0312345678 0312345678 2024/03/05 10:07"));
        assertTrue(all.get(4), all.get(4).startsWith("0312345678 0312345678 2024/03/05 09:07"));
        assertTrue(all.get(5), all.get(5).startsWith(PhoneCallHelper.getUnnotifyReason(activity, (byte) 0)));
        assertEquals(R.drawable.icon_record, shadowOf(((ImageView) row(R.id.calllog_tab1, 0)
                .findViewById(R.id.calllog_list_item_type)).getDrawable()).getCreatedFromResId());
        // The -2 row has no number to call back, so its call button is hidden.
        assertEquals(View.INVISIBLE, row(R.id.calllog_tab1, 5).findViewById(R.id.calllog_list_item_call).getVisibility());

        // Call back from a missed call's button: the app's call screen dials it through the router.
        row(R.id.calllog_tab1, 3).findViewById(R.id.calllog_list_item_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), call.getComponent().getClassName());
        // Building the activity from the intent runs the dial. The wait needs one outgoing history
        // entry, and the router must then receive command 0x11 within 5000 ms before the call is
        // released.
        Robolectric.buildActivity(PhoneActivity.class, call).setup();
        AppHost.await(() -> CallLogDao.getInstance().getHistoryByType(2).size() == 1);
        assertEquals("0312345678", ((CallLogEntry) CallLogDao.getInstance().getHistoryByType(2).get(0)).getCgNumber());
        assertNotNull(host.router.awaitCommand(0x11, 5000));
        host.router.release(16, false);

        // Missed, incoming and outgoing tabs, the last one in date order, then by count.
        tabs().setCurrentTab(1);
        // Row counts of the other three tabs; selecting tab 3 is also saved as the last tab in
        // DialerSettings.
        assertEquals(4, rows(R.id.calllog_tab2).size());
        tabs().setCurrentTab(2);
        assertEquals(5, rows(R.id.calllog_tab3).size());
        tabs().setCurrentTab(3);
        assertEquals(3, DialerSettings.getInstance().getCalllogTab());
        List<String> out = rows(R.id.calllog_tab4);
        assertEquals(2, out.size());
        // By date, the call back made above is newest. Sorting by count moves the two-call group
        // to the top, clears the sort setting and swaps the menu title.
        assertTrue(out.get(0), out.get(0).startsWith("0312345678"));
        assertEquals("[Sort by count, Delete all, Settings, Help]", menu().toString());
        shadowOf(activity).clickMenuItem(R.id.calllog_menu_sort_times);
        out = rows(R.id.calllog_tab4);
        assertTrue(out.get(0), out.get(0).startsWith("09055556666 (2)"));
        assertFalse(DialerSettings.getInstance().isCalllogSortType());
        assertEquals("[Sort by date, Delete all, Settings, Help]", menu().toString());

        // Delete one, confirmed: the app's own row of the call back, then the group of two mobile calls.
        contextItem(R.id.calllog_tab4, 1, "Delete");
        yes();
        // In count order, row 1 is the call back. Deleting it leaves six rows in the all tab;
        // deleting the group row then removes both calls and leaves five.
        assertEquals(1, rows(R.id.calllog_tab4).size());
        tabs().setCurrentTab(0);
        assertTrue(rows(R.id.calllog_tab1).get(2).startsWith("09055556666 (2)"));
        contextItem(R.id.calllog_tab1, 2, "Delete");
        yes();
        assertEquals(5, rows(R.id.calllog_tab1).size());

        // The +81 number and a missed call's number added to the reject list; the +81 call's
        // detail screen, where it is deleted.
        assertTrue(rows(R.id.calllog_tab1).get(1).startsWith("+81901234567"));
        // The +81 number is stored as 81901234567 and the toast shows reject_contacts_message. The
        // missed 0312345678 row, now at index 2, is added as it stands and then matches the list.
        contextItem(R.id.calllog_tab1, 1, "Add to reject list");
        assertEquals(activity.getString(R.string.reject_contacts_message), ShadowToast.getTextOfLatestToast());
        contextItem(R.id.calllog_tab1, 2, "Add to reject list");
        List<String> rejects = new ArrayList<>();
        for (Object r : RejectListDao.getInstance().getAll())
            rejects.add(((RejectData) r).getMessage());
        assertEquals("[81901234567, 0312345678]", rejects.toString());
        assertTrue(PhoneCallHelper.matchesRejectList("0312345678"));
        ExpandableListView list = list(R.id.calllog_tab1);
        list.performItemClick(row(R.id.calllog_tab1, 1), 1, 1);
        // The main activity is paused while the detail screen is in front and resumed after that
        // screen finishes; the detail's last field shows 65 seconds as 01:05.
        launch.pause();
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class, detailIntent).setup().get();
        assertEquals("+81901234567 +81901234567 2024/03/05 12:00 01:05", texts(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.calllog_detail_delete).performClick();
        yes();
        assertTrue(detail.isFinishing());
        launch.resume();

        // Voicemail played from its row's menu.
        contextItem(R.id.calllog_tab1, 0, "Play voicemail");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceDataPlayActivity.class.getName(), play.getComponent().getClassName());
        VoiceDataPlayActivity player = Robolectric.buildActivity(VoiceDataPlayActivity.class, play).setup().get();
        assertEquals(activity.getString(R.string.title_voicemail_play), player.getTitle().toString());
        // Opening the player leaves no unplayed recording.
        assertTrue(RecordingDao.getInstance().getUnplayed().isEmpty());

        // Clear all on the missed tab, confirmed: what is left is all missed.
        tabs().setCurrentTab(1);
        // Clearing tab 1 also leaves the all tab empty, and the tvMessage view shows.
        shadowOf(activity).clickMenuItem(R.id.calllog_menu_delete_all);
        yes();
        assertEquals(0, rows(R.id.calllog_tab2).size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvMessage).getVisibility());
        tabs().setCurrentTab(0);
        assertEquals(0, rows(R.id.calllog_tab1).size());
    }

    /**
     * Inserts one row into the phone's call log. The date string, in the tests' date-dot-time
     * form, is parsed to milliseconds, and seconds becomes the duration. CallLogDaoTest uses it
     * too.
     */
    static void phoneLog(AppHost host, String number, int type, String date, int seconds) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, DateUtil.parseDateTime(date).getTime());
        v.put(CallLog.Calls.DURATION, seconds);
        host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /**
     * Runs every task queued on the main looper, so posted list refreshes, fragment changes and
     * dialog results are done before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TabHost tabs() {
        return (TabHost) root.findViewById(R.id.calllog_tabhost);
    }

    /**
     * Rows exist as child views only after layout, so the list is measured and laid out at 480 by
     * 1600 on every call; a row below that height would have no view.
     */
    ExpandableListView list(int id) {
        idle();
        ExpandableListView list = (ExpandableListView) root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * getChildAt counts from the first visible row, so this flat position holds only because the
     * list is freshly laid out from the top.
     */
    View row(int id, int group) {
        ExpandableListView list = list(id);
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
    }

    /** The rows as shown: the visible texts of each group row. */
    List<String> rows(int id) {
        // The group count comes from the adapter, and each row lays the list out again through
        // row.
        ExpandableListView list = list(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            rows.add(texts(row(id, i)));
        return rows;
    }

    /** The texts of a row or screen, numbers without their separators. */
    static String texts(View v) {
        // Fields are read in a fixed order and joined by single spaces. Missing or empty ones are
        // skipped, and every hyphen is dropped, names included.
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.calllog_list_item_name, R.id.calllog_list_item_count,
                R.id.calllog_list_item_number, R.id.calllog_list_item_date, R.id.calllog_detail_time}) {
            TextView t = (TextView) v.findViewById(id);
            if (t != null && t.getText().length() > 0)
                b.append(b.length() > 0 ? " " : "").append(t.getText());
        }
        return b.toString().replace("-", "");
    }

    /** Long-presses a row and picks an item of its menu. */
    void contextItem(int id, int group, String title) {
        ExpandableListView list = list(id);
        // The context menu comes up as an AlertDialog list. The latest dialog is searched for an
        // item whose text equals the title, and a missing title fails the test.
        assertTrue(list.showContextMenuForChild(row(id, group)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    static void yes() {
        // Confirms the most recent dialog and runs what its click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The options menu items that show. */
    List<String> menu() {
        // Runs the framework's create and prepare panel calls on a fresh menu, so items the
        // activity hides, such as the sort title not in use, drop out.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible())
                titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
