/*
 * Tests the call-memo list reached from settings. A memo is a MemoDao row plus a file in the app's
 * files directory, which the helpers create together, and each test checks that playing or
 * deleting acts on both. Deletion goes through a confirm dialog, and a memo saved with the protect
 * flag set cannot be chosen in the bulk delete screen.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.MemoDao;
import jp.ne.talsalin.phs.dialer.phone.CallMemoItem;

/** A19: the call-memo list, playback, delete one and delete several. */
@RunWith(RobolectricTestRunner.class)
public class CallMemoListActivityTest {

    /** A recording as the router library leaves it in the app's files, playable by the host. */
    static File recording(Screens s, String name) throws Exception {
        // The file holds only 64 zero bytes, because playback here depends on the media info
        // registered below rather than on the content.
        File file = new File(s.host.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Registers a 1000 ms duration and no preparation delay for this path. Without it, the
        // shadow player has no data to prepare from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    /** A memo as a call leaves it: the recorded file and its row. */
    static File memo(Screens s, String name, int protect) throws Exception {
        // The fourth argument is the protect flag, and 1 locks the memo.
        MemoDao.getInstance().insert(new CallMemoItem(name, "0311112222", "25/01/02 10:00:00", protect, 0));
        return recording(s, name);
    }

    @Test
    public void settingsOpenTheMemoListWhichPlaysAndDeletesAMemo() throws Exception {
        Screens s = new Screens();
        File file = memo(s, "callmemo_20250102100000.wav", 0);
        SettingActivity settings = s.openSettings();
        Screens.tap(settings, settings.getString(R.string.setting_callmemo_list));
        CallMemoListActivity list = Screens.next(settings, CallMemoListActivity.class);
        ListView rows = Screens.list(list, R.id.lvRecords);
        assertEquals("0311112222", ((TextView) rows.getChildAt(0).findViewById(R.id.tvScreenName)).getText().toString().replace("-", ""));

        Screens.tapRow(rows, 0);
        VoiceDataPlayActivity play = Screens.next(list, VoiceDataPlayActivity.class);
        assertTrue(play.player.isPlaying());
        play.finish();

        // Deleting through the row's menu and confirming removes the row, the file and the list
        // entry.
        Screens.chooseFromRowMenu(list, rows, 0);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MemoDao.getInstance().getAll().isEmpty());
        assertFalse(file.exists());
        assertEquals(0, list.listView.getAdapter().getCount());
    }

    @Test
    public void bulkDeleteRemovesTheCheckedMemosButALockedOneCannotBeChecked() throws Exception {
        Screens s = new Screens();
        File locked = memo(s, "callmemo_20250102100000.wav", 1);
        File open = memo(s, "callmemo_20250102110000.wav", 0);
        CallMemoListActivity list = org.robolectric.Robolectric.buildActivity(CallMemoListActivity.class).setup().get();
        list.findViewById(R.id.btnDelete).performClick();
        CallMemoDeleteActivity delete = Screens.next(list, CallMemoDeleteActivity.class);
        // The delete button starts disabled and is enabled only by checked rows.
        assertFalse(delete.deleteButton.isEnabled());
        ListView rows = Screens.list(delete, R.id.lvRecords);
        // Both rows are tapped, but the locked memo's tap leaves it unchecked, so only the open
        // memo and its file are deleted.
        Screens.tapRow(rows, 0);
        Screens.tapRow(rows, 1);

        delete.deleteButton.performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, MemoDao.getInstance().getAll().size());
        assertTrue(locked.exists());
        assertFalse(open.exists());
        // The delete screen closes after deleting.
        assertTrue(delete.isFinishing());
    }
}
