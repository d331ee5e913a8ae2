/*
 * Checks CallLogDao's merged view of two stores, the app's history and the phone's call log. It
 * covers which classifications each list index returns, the date and count orders, and what
 * deleteByType removes. Each test starts from a new AppHost. fill clears both stores first, so the
 * lists hold only its twelve calls.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.AppHost;

/**
 * The call log's lists and deletions over both stores: the app's call_history and the phone's
 * call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogDaoTest {

    AppHost host;
    CallLogDao dao = CallLogDao.getInstance();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /** PHS calls of classes 1 to 7 at 01:00 to 07:00, and the phone's calls at 00:30 to 11:00. */
    void fill() {
        // A null selection deletes every phone call log row; app history has no bulk delete here,
        // so it is removed entry by entry.
        host.app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        for (Object e : dao.getAllHistory())
            dao.deleteHistory(((CallLogEntry) e).getId());
        // Classification index c gives classes 1 to 7; calls 1 and 2 are CALLING and the rest are
        // INCOMMING.
        for (int c = 1; c <= 7; c++)
            dao.insertHistory(new CallLogEntry("", "030000000" + c, "", c <= 2 ? CallKind.CALLING : CallKind.INCOMMING,
                    "2024-03-05.0" + c + ":00:00", HistoryClassification.values()[c], 0));
        CallLogTabTest.phoneLog(host, "-1", CallLog.Calls.MISSED_TYPE, "2024-03-05.00:30:00", 0);
        CallLogTabTest.phoneLog(host, "0901", CallLog.Calls.INCOMING_TYPE, "2024-03-05.08:00:00", 5);
        CallLogTabTest.phoneLog(host, "0902", CallLog.Calls.OUTGOING_TYPE, "2024-03-05.09:00:00", 6);
        CallLogTabTest.phoneLog(host, "0903", CallLog.Calls.MISSED_TYPE, "2024-03-05.10:00:00", 0);
        CallLogTabTest.phoneLog(host, "0904", CallLog.Calls.VOICEMAIL_TYPE, "2024-03-05.11:00:00", 7);
    }

    /** Each entry as "classification:number". */
    static String entries(List list) {
        List<String> s = new ArrayList<>();
        for (Object o : list)
            s.add(((CallLogEntry) o).getHistoryClassification() + ":" + ((CallLogEntry) o).getCgNumber());
        return s.toString();
    }

    @Test
    public void eachListTakesItsClassesFromBothStoresNewestFirst() {
        fill();
        // The phone's rows read back as class 0 for voicemail, 8 for outgoing, 9 for incoming and
        // 10 for missed. The withheld -1 call has an empty number and comes last because it is at
        // 00:30.
        assertEquals("[0:0904, 10:0903, 8:0902, 9:0901, 7:0300000007, 6:0300000006, 5:0300000005, 4:0300000004, "
                + "3:0300000003, 2:0300000002, 1:0300000001, 10:]", entries(dao.getCallLogList(0, true)));
        // Index 1 takes classes 3 to 7, 9 and 10; index 2 takes 1, 2 and 8; index 3 takes 4 to 7
        // and 10. Voicemail appears only in index 0.
        assertEquals("[10:0903, 9:0901, 7:0300000007, 6:0300000006, 5:0300000005, 4:0300000004, 3:0300000003, 10:]",
                entries(dao.getCallLogList(1, true)));
        assertEquals("[8:0902, 2:0300000002, 1:0300000001]", entries(dao.getCallLogList(2, true)));
        assertEquals("[10:0903, 7:0300000007, 6:0300000006, 5:0300000005, 4:0300000004, 10:]",
                entries(dao.getCallLogList(3, true)));
    }

    @Test
    public void countOrderPutsTheLargestGroupFirstEachOldestFirst() {
        String[][] calls = {{"0901", "01"}, {"0902", "02"}, {"0903", "03"}, {"0902", "04"}, {"0902", "06"}};
        for (String[] c : calls)
            CallLogTabTest.phoneLog(host, c[0], CallLog.Calls.OUTGOING_TYPE, "2024-03-05." + c[1] + ":00:00", 0);
        dao.insertHistory(new CallLogEntry("", "0903", "", CallKind.CALLING, "2024-03-05.05:00:00",
                HistoryClassification.PHS_CALLING, 0));
        List<String> order = new ArrayList<>();
        for (Object e : dao.getCallLogList(2, false))
            order.add(((CallLogEntry) e).getCgNumber() + "@" + ((CallLogEntry) e).getCallDate().substring(11, 13));
        // Worked: 0902 has three calls, 0903 has two (one from each store, so groups span both
        // stores) and 0901 has one. That gives the group order, with hours 02, 04 and 06, then 03
        // and 05, inside each group; substring(11, 13) is the hour of the date string.
        assertEquals("[0902@02, 0902@04, 0902@06, 0903@03, 0903@05, 0901@01]", order.toString());
    }

    @Test
    public void clearingATabDeletesItsListFromBothStoresAndNothingElse() {
        // As traced, deleteByType(0) empties both stores; 1 removes what list 3 shows, 2 removes
        // what list 1 shows and 3 removes what list 2 shows.
        String[] left = {"[]",
                "[0:0904, 8:0902, 9:0901, 3:0300000003, 2:0300000002, 1:0300000001]",
                "[0:0904, 8:0902, 2:0300000002, 1:0300000001]",
                "[0:0904, 10:0903, 9:0901, 7:0300000007, 6:0300000006, 5:0300000005, 4:0300000004, 3:0300000003, 10:]"};
        for (int tab = 0; tab < 4; tab++) {
            // Refilled on each pass so every deletion starts from the same twelve calls.
            fill();
            dao.deleteByType(tab);
            assertEquals("tab " + tab, left[tab], entries(dao.getCallLogList(0, true)));
        }
    }
}
