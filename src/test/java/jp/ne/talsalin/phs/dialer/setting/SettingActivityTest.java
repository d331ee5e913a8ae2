/*
 * Checks the settings screen from the main menu through to the code that uses each setting. Each
 * test builds Screens, opens the settings through the menu and changes values with the same rows
 * and dialogs a user would use. It then reads the result through DialerSettings or PhoneCallHelper
 * rather than through the preference store, so a key that differs between the screen and the
 * reading code fails the test. The last test covers the rating row on a phone where no app handles
 * its intent.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;

/** A18: the settings screen, each setting saved and read by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void menuOpensSettingsWhoseChoicesTheCallCodeReads() throws Exception {
        Screens s = new Screens();
        SettingActivity settings = s.openSettings();
        // The same instance is read after each change, so every assertion sees the value the
        // screen has just saved.
        DialerSettings prefs = DialerSettings.getInstance();

        Screens.tap(settings, "responsetime_setting");
        // The picker must open at the value in force, which is checked before it is changed.
        NumberPicker picker = (NumberPicker) Screens.dialog().findViewById(R.id.npResponseTime);
        assertEquals(prefs.getResponseTime(), picker.getValue());
        // setValue changes only the picker; the value is saved when the positive button is
        // pressed, so the check comes after the press.
        picker.setValue(25);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(25, prefs.getResponseTime());

        Screens.tap(settings, "safety_drive_mode");
        // clickOnItem does not drain the looper, so the next line does. Choosing the first entry
        // must save 1, which ties the list's entry order to its stored values.
        shadowOf(Screens.dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getSafetyDriveMode());

        // The auto reject row is tapped before the number is registered, since the shouldReject
        // check below depends on both.
        Screens.tap(settings, "auto_reject_setting");
        Screens.tap(settings, "reject_number_regist");
        ((EditText) Screens.dialog().findViewById(R.id.etRejectNumber)).setText("090-1234-5678");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The number is typed with hyphens and checked without them, so this passes only if the
        // hyphens are dropped somewhere between saving and the check.
        assertTrue(PhoneCallHelper.shouldReject(s.host.app, "09012345678", (byte) 0));
    }

    @Test
    public void eachChoiceShowsTheValueInForceAndItsTapChangesWhatTheCodeReads() throws Exception {
        SettingActivity settings = new Screens().openSettings();
        DialerSettings d = DialerSettings.getInstance();
        // A LinkedHashMap keeps the rows in insertion order, so the taps always happen in the same
        // order and a failure repeats.
        Map<String, BooleanSupplier> read = new LinkedHashMap<>();
        read.put("dialpad_sound", d::isDialpadSoundEnabled);
        read.put("dialpad_vibration", d::isDialpadVibrationEnabled);
        read.put("calling_incoming", d::isCallingIncoming);
        read.put("auto_response", d::isAutoResponseEnabled);
        read.put("auto_voicemail", d::isAutoVoicemailEnabled);
        read.put("auto_reject_setting", d::isAutoRejectEnabled);
        read.put("user_no_notify", d::isUserNoNotify);
        read.put("public_phone", d::isPublicPhone);
        read.put("notify_impossible", d::isNotifyImpossible);
        read.put("no_regist_number", d::isNoRegistNumber);
        read.put("call_history_save", d::isCallHistorySaveEnabled);
        read.put("caller_number_notify", d::isCallerNumberNotify);
        read.put("power_key_hangup", d::isPowerKeyHangupEnabled);
        read.put("call_quality_alarm", d::isCallQualityAlarmEnabled);
        read.put("display_dialer_shortcut_notification", d::isDialerShortcutNotificationEnabled);
        read.put("display_contacts_shortcut_notification", d::isContactsShortcutNotificationEnabled);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (Map.Entry<String, BooleanSupplier> e : read.entrySet()) {
            // Every key above must be a CheckBoxPreference, or this cast fails.
            boolean shown = ((CheckBoxPreference) screen.findPreference(e.getKey())).isChecked();
            assertEquals(e.getKey(), shown, e.getValue().getAsBoolean());
            Screens.tap(settings, e.getKey());
            // One tap must flip the value the code reads, not only the checkmark.
            assertEquals(e.getKey(), !shown, e.getValue().getAsBoolean());
        }
        // A ListPreference keeps its value as a String, so it is parsed before being compared with
        // the int getter.
        assertEquals(d.getSafetyDriveMode(), Integer.parseInt(((ListPreference) screen.findPreference("safety_drive_mode")).getValue()));
        assertEquals(d.getBtAlarm(), Integer.parseInt(((ListPreference) screen.findPreference("bt_alarm")).getValue()));
        Screens.tap(settings, "auto_responsetime_setting");
        assertEquals(d.getAutoResponseTime(), ((NumberPicker) Screens.dialog().findViewById(R.id.npResponseTime)).getValue());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The picker was confirmed without being moved, so this requires the value it opened with
        // to be 10.
        assertEquals(10, d.getAutoResponseTime());
    }

    @Test
    public void theMarketRatingOnAPhoneWithoutAMarketAppShowsAnErrorInsteadOfCrashing() throws Exception {
        SettingActivity settings = new Screens().openSettings();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a phone without a market app.
        shadowOf(settings.getApplication()).checkActivities(true);
        Screens.tap(settings, "market_rating");
        // The app must catch the failure, show a toast starting with the fatal error text, and
        // keep the settings screen open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.fatal_error_message)));
        assertFalse(settings.isFinishing());
    }
}
