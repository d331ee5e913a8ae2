/*
 * Drives the app as a user would, for the Robolectric setting tests. The constructor builds an
 * AppHost, lets a test change the router before connecting, and keeps the connected main activity
 * that openSettings and dial work on. The static helpers find and tap preference rows, lay out
 * lists so their rows exist, choose from row menus, press dialog buttons and follow the activity a
 * screen started. Each action ends by draining the main looper, so its effects have run before the
 * test asserts. Tests call these in the user's order: open a screen, tap, then press the dialog
 * the tap showed.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.R;
import router.RouterStandIn;

/** What the user does on the app's screens, for the setting tests. */
class Screens {
    /**
     * Holds the app, router and service for the whole test; tests reach host.app and host.router
     * through it.
     */
    final AppHost host;
    final BTPhsActivity main;

    /** The app launched from the launcher, then the router connected and config-synced. */
    Screens() throws Exception {
        // A consumer that does nothing leaves the router as AppHost set it up.
        this(router -> { });
    }

    /** As above, with the router set up before it connects. */
    Screens(Consumer<RouterStandIn> routerSetup) throws Exception {
        host = new AppHost();
        // Runs before connect, so values set here are already on the router when the link comes
        // up; TestMenuActivityTest sets testMode this way and expects the overlay right after
        // connect.
        routerSetup.accept(host.router);
        main = host.connect();
    }

    /** Runs the activity that `from` started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be followed once; if nothing was started it returns null and the next line
        // fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so its action, data and extras reach onCreate; setup takes
        // the activity through create, start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the settings screen from the main screen's menu. */
    SettingActivity openSettings() {
        // Goes through the activity's own options-menu handling, as a tap on the menu entry does.
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        return next(main, SettingActivity.class);
    }

    /** Taps the row of a preference, found by its key or its title, as the user does. */
    static void tap(Activity activity, String keyOrTitle) {
        // Expects the screen to be a PreferenceFragment placed in android.R.id.content; any other
        // screen fails this cast.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter's items rather than the visible child views, so rows below the fold
        // are found too; the first match wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            // A key or a title matches. A null title becomes the text "null", and a null key never
            // equals the argument, so rows without a key can still be found by their title.
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                // No view is passed; the list's click listener gets only the position and item id.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key or title the screen lacks fails the test at once instead of leaving it to pass
        // without a tap.
        throw new AssertionError("no row " + keyOrTitle);
    }

    /** The rows of a list as laid out on a 480x800 screen. */
    static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // The list's child rows are created only when it is measured and laid out; without this,
        // getChildAt in tapRow and in the tests would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Expects a list returned by list(), because getChildAt counts from the first visible row and
     * is null before layout.
     */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and chooses the one item of its context menu. */
    static void chooseFromRowMenu(Activity activity, ListView list, int position) {
        View row = list.getChildAt(position);
        // Calls the activity's context-item handler directly with a menu item whose menu info
        // holds the row, its position and its id, the same info a long-press attaches; no context
        // menu is built.
        activity.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        // The latest dialog of the whole test; if the last tap showed none, an earlier dialog is
        // returned.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE; getButton returns null for
        // a button the dialog lacks, which fails here.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a code on the dial pad, key by key. */
    void dial(String code) {
        // Ordered so the digit's value is its index: '7' - '0' is 7, which selects bDialSeven.
        int[] digits = {R.id.bDialZero, R.id.bDialOne, R.id.bDialTwo, R.id.bDialThree, R.id.bDialFour,
                R.id.bDialFive, R.id.bDialSix, R.id.bDialSeven, R.id.bDialEight, R.id.bDialNine};
        for (char c : code.toCharArray()) {
            // Only digits, '*' and '#' are handled; any other character gives an index outside the
            // array, for example '-' gives -3, and throws ArrayIndexOutOfBoundsException.
            int id = c == '*' ? R.id.bDialAsterisk : c == '#' ? R.id.bDialHashMark : digits[c - '0'];
            // Each key gets a down and then an up at the same instant, the pair a touch listener
            // sees for a tap.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
            }
        }
        // Drained once after the last key, so the app handles the whole code after it has been
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
