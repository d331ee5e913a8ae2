/*
 * Tests three router settings reached by dialling service numbers or from settings: ROM config,
 * location config and number registration. Each test drives the action and waits for the command
 * the router receives. It then reads the router's answer from a dialog on the current screen, or
 * from an intent that starts a message screen carrying the message and its kind. The second test
 * sets the router's result fields to 1 to check that refusals are reported and leave settings
 * unchanged.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.MessageKind;

/** A21: ROM config, location config and number registration, each showing the router's result. */
@RunWith(RobolectricTestRunner.class)
public class RouterConfigTest {

    /** The message of the dialog that replaces the waiting one on this screen. */
    private static String answer() throws Exception {
        // Waits past the progress dialog shown while the router answers.
        AppHost.await(() -> !(Screens.dialog() instanceof ProgressDialog));
        return shadowOf(Screens.dialog()).getMessage().toString();
    }

    /** The message of the first dialog of this kind shown over any screen (ShowDialogActivity). */
    private static String shown(Screens s, MessageKind kind) throws Exception {
        String[] message = new String[1];
        AppHost.await(() -> {
            // Drains started intents in order until one of the wanted kind appears, skipping the
            // others. Intents taken here are gone for later calls.
            for (Intent i; message[0] == null && (i = shadowOf(s.host.app).getNextStartedActivity()) != null; )
                if (kind.equals(i.getSerializableExtra("type")))
                    message[0] = i.getStringExtra("message");
            return message[0] != null;
        });
        return message[0];
    }

    private static CheckBoxPreference locConfCheck(Activity screen) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        return (CheckBoxPreference) fragment.findPreference("loc_conf_check");
    }

    @Test
    public void romConfigLocationConfigAndNumberRegistrationShowTheRoutersResult() throws Exception {
        Screens s = new Screens();
        // A ROM report first makes isAntLevelInvalid true, and a successful ROM config clears it.
        s.host.router.romReport();
        AppHost.await(TestModeController.getInstance()::isAntLevelInvalid);
        s.dial(s.main.getString(R.string.rom_conf_number));
        AppHost.command(s.host.router, 0x45);
        assertEquals(s.main.getString(R.string.success_rom_conf), answer());
        assertFalse(TestModeController.getInstance().isAntLevelInvalid());

        SettingActivity settings = s.openSettings();
        Screens.tap(settings, settings.getString(R.string.setting_loc_conf));
        LocConfActivity loc = Screens.next(settings, LocConfActivity.class);
        Screens.tap(loc, "loc_conf_check");
        // Checking the box sends 0x47 with 1. The box shows as checked, and the setting is saved,
        // only after the router replies.
        assertArrayEquals(new byte[] {0x47, 1}, AppHost.command(s.host.router, 0x47));
        AppHost.await(locConfCheck(loc)::isChecked);
        assertTrue(DialerSettings.getInstance().isLocConfCheck());

        s.dial(s.main.getString(R.string.air_reg_number));
        // This registration number sends 0x46 with 2 as its second byte; the other registration
        // number in the next test sends 1.
        assertEquals(2, AppHost.command(s.host.router, 0x46)[1]);
        // The info message joins the result line, the registered number and a fixed instruction
        // line with newlines.
        assertEquals(s.main.getString(R.string.air_result_ok) + "\n07012345678\nPR-100\u306e\u96fb\u6e90\u3092\u304a\u5207\u308a\u304f\u3060\u3055\u3044",
                shown(s, MessageKind.INFO));
    }

    @Test
    public void aRefusalFromTheRouterIsShownAndChangesNothing() throws Exception {
        Screens s = new Screens();
        s.host.router.romResult = 1;
        s.host.router.locResult = 1;
        s.host.router.telRegResult = 1;
        s.dial(s.main.getString(R.string.rom_conf_number));
        AppHost.command(s.host.router, 0x45);
        assertEquals(s.main.getString(R.string.failed_rom_conf), answer());

        LocConfActivity loc = Robolectric.buildActivity(LocConfActivity.class).setup().get();
        Screens.tap(loc, "loc_conf_check");
        AppHost.command(s.host.router, 0x47);
        assertEquals(loc.getString(R.string.loc_conf_failed), answer());
        // After a refusal, both the box and the stored setting stay off.
        assertFalse(locConfCheck(loc).isChecked());
        assertFalse(DialerSettings.getInstance().isLocConfCheck());

        s.dial(s.main.getString(R.string.irm_reg_number));
        assertEquals(1, AppHost.command(s.host.router, 0x46)[1]);
        // The refusal arrives as an error-kind message rather than an info one.
        assertEquals(s.main.getString(R.string.irm_result_ng), shown(s, MessageKind.ERROR));
    }
}
