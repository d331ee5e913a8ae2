/*
 * Tests the firmware update screen against the router held by AppHost: the version preference, the
 * update query and its possible answers, and starting the download. The query helper drives the
 * whole round trip: the confirm dialog, command 0x31 to the router, and the answer dialog. Tests
 * only set the router fields that shape the answer.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;

/** A20: the firmware update screen: the version, the query, the download. */
@RunWith(RobolectricTestRunner.class)
public class FotaActivityTest {

    /** Asks the router for an update from the screen, and waits for the answer's dialog. */
    private static String query(Screens s, FotaActivity fota) throws Exception {
        // update_start is the preference key the screen's fragment uses.
        Screens.tap(fota, "update_start");
        Object ask = Screens.dialog();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.command(s.host.router, 0x31);
        // The answer is the first dialog that is neither the confirm dialog nor the progress
        // dialog shown while waiting.
        AppHost.await(() -> Screens.dialog() != ask && !(Screens.dialog() instanceof ProgressDialog));
        return shadowOf(Screens.dialog()).getMessage().toString();
    }

    @Test
    public void settingsOpenTheUpdateScreenWhichShowsBothVersionsAndStartsTheDownload() throws Exception {
        Screens s = new Screens();
        // Set before the screen opens, so the query below answers with version 1.01 alongside the
        // installed 1.00.
        s.host.router.firmwareState = 3;
        SettingActivity settings = s.openSettings();
        Screens.tap(settings, settings.getString(R.string.setting_fota));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<FotaActivity> screen = Robolectric.buildActivity(FotaActivity.class, intent).setup();
        FotaActivity fota = screen.get();
        PreferenceFragment fragment = (PreferenceFragment) fota.getFragmentManager().findFragmentById(android.R.id.content);
        // Before any query, the title shows only the installed version.
        assertEquals("Software version: 1.00\n", fragment.findPreference("software_version").getTitle().toString());

        assertEquals("Software version: 1.00\nNew version: 1.01\n" + fota.getString(R.string.update_check_message), query(s, fota));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the update sends 0x32 and closes both the update screen and the settings
        // screen below it.
        AppHost.command(s.host.router, 0x32);
        AppHost.await(fota::isFinishing);
        assertTrue(settings.isFinishing());

        // The router restarts with the new firmware: the closed screen shows nothing more.
        screen.pause().stop().destroy();
        // The latest dialog is kept so the check below can see whether anything new appears after
        // the connection drops.
        Object last = ShadowAlertDialog.getLatestDialog();
        s.host.router.drop();
        AppHost.await(() -> BTConnManager.getInstance().getState() != ConnectionState.CONNECTED);
        assertEquals(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void anAnswerWithoutAnUpdateShowsWhyOrThatTheSoftwareIsNewest() throws Exception {
        Screens s = new Screens();
        FotaActivity fota = Robolectric.buildActivity(FotaActivity.class).setup().get();
        // A result of 1 gives the out-of-service message and 0 the newest-software message. The
        // same screen answers both queries in turn.
        s.host.router.fotaResult = 1;
        assertEquals(fota.getString(R.string.update_error_outofservice), query(s, fota));
        s.host.router.fotaResult = 0;
        assertEquals(fota.getString(R.string.software_newest), query(s, fota));
    }
}
