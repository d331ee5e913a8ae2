/*
 * Builds the state a recorded incoming call leaves and then deletes it the two ways a user can.
 * message() writes the call-log row, the recording row linked to that call and the file, and
 * refreshes the widget messages. The first test goes through the settings to the list, plays the
 * message, which must mark it played and change its icon, and then deletes it from its row menu.
 * The second test deletes it by checking it in the delete screen. Both require the recording row
 * and the file to be gone and the call to be reclassified as absence; the second also checks that
 * notification 121 is removed.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.calllog.HistoryClassification;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.DateUtil;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/** A10's voicemail list: playback marks a message played, delete turns its call into a missed one. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailListActivityTest {

    /** A message as a call leaves it: its call-log row, the recorded file and its unplayed row. */
    static File message(Screens s, String name) throws Exception {
        // The call is logged as a recorded incoming call; its id links the recording row on the
        // next line to this call.
        CallLogEntry call = PhoneCallHelper.recordCall("0311112222", "", "", HistoryClassification.PHS_INCOMMING_RECORD, (byte) 0, DateUtil.formatDateTime(DateUtil.now()));
        // Tying the recording to call.getId() is what lets a delete find the call and reclassify
        // it.
        RecordingDao.getInstance().insert(new CallRecord(call.getId(), name, "0311112222", DateUtil.formatDateTime(DateUtil.now()), 0, 0, 0));
        // Refreshed here so the unplayed message is posted; the bulk test expects notification 121
        // right after this.
        WidgetController.getInstance().refreshMessages();
        // Returns the recording's file so the tests can check that a delete removes it.
        return CallMemoListActivityTest.recording(s, name);
    }

    private static int classificationOfTheOnlyCall() {
        // Assumes the log holds exactly one call, the one message() recorded.
        return ((CallLogEntry) CallLogDao.getInstance().getAllHistory().get(0)).getHistoryClassification();
    }

    private static int icon(ListView rows) {
        // getCreatedFromResId gives the drawable's resource id, which can be compared with an
        // R.drawable constant.
        return shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsOpenTheVoicemailListWherePlayingMarksPlayedAndDeleteLeavesAMissedCall() throws Exception {
        Screens s = new Screens();
        File file = message(s, "voicemail_20250102100000.wav");
        SettingActivity settings = s.openSettings();
        // The row is found by its title, so the title text comes from the same string resource the
        // screen uses.
        Screens.tap(settings, settings.getString(R.string.setting_voicemail_list));
        VoiceMailListActivity list = Screens.next(settings, VoiceMailListActivity.class);
        // Before playback the row must show the unplayed icon.
        assertEquals(R.drawable.icon_rocorded_noplay, icon(Screens.list(list, R.id.lvRecords)));

        Screens.tapRow(Screens.list(list, R.id.lvRecords), 0);
        VoiceDataPlayActivity play = Screens.next(list, VoiceDataPlayActivity.class);
        assertTrue(play.player.isPlaying());
        assertEquals(1, ((CallRecord) RecordingDao.getInstance().getAll().get(0)).getPlayFlag());
        // The play screen's result is handed back to the list by hand, so the list refreshes as it
        // would after returning from playback.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 0, null);
        // The list is laid out again because the refresh replaced its rows.
        ListView rows = Screens.list(list, R.id.lvRecords);
        assertEquals(R.drawable.icon_rocorded_played, icon(rows));

        Screens.chooseFromRowMenu(list, rows, 0);
        // The delete is confirmed in the dialog that the menu choice showed.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(RecordingDao.getInstance().getAll().isEmpty());
        assertFalse(file.exists());
        assertEquals(HistoryClassification.PHS_INCOMMING_ABSENCE.getCode(), classificationOfTheOnlyCall());
    }

    @Test
    public void bulkDeleteRemovesTheCheckedMessagesTheirFilesAndTheVoicemailNotification() throws Exception {
        Screens s = new Screens();
        File file = message(s, "voicemail_20250102100000.wav");
        NotificationManager notifications = (NotificationManager) s.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(121));
        // Built directly rather than through the settings, since this test checks only the bulk
        // delete.
        VoiceMailListActivity list = org.robolectric.Robolectric.buildActivity(VoiceMailListActivity.class).setup().get();
        list.findViewById(R.id.btnDelete).performClick();
        VoiceMailDeleteActivity delete = Screens.next(list, VoiceMailDeleteActivity.class);
        // Tapping the row checks it for deletion.
        Screens.tapRow(Screens.list(delete, R.id.lvRecords), 0);

        delete.deleteButton.performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(RecordingDao.getInstance().getAll().isEmpty());
        assertFalse(file.exists());
        assertEquals(HistoryClassification.PHS_INCOMMING_ABSENCE.getCode(), classificationOfTheOnlyCall());
        assertNull(shadowOf(notifications).getNotification(121));
        // The delete screen closes itself once the messages are gone.
        assertTrue(delete.isFinishing());
    }
}
