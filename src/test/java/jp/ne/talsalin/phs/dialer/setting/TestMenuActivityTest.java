/*
 * Exercises the test menu, which is reached by dialling a code from the string resources on the
 * main dial pad. The first test switches test mode on and checks the router command, the overlay,
 * the info text the router sends, the commands sent by tapping two notifications and the sending
 * of a typed FOTA URL. It then switches the mode off and checks that the overlay and both
 * notifications are gone. The second test starts with the router already in test mode and checks
 * that the overlay appears at connect and that the menu shows the mode as on.
 */
package jp.ne.talsalin.phs.dialer.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;

/** A22: the test menu and the test-mode overlay. */
@RunWith(RobolectricTestRunner.class)
public class TestMenuActivityTest {

    @Test
    public void theDialledTestMenuTurnsTestModeOnWithItsOverlayAndSendsTheCommits() throws Exception {
        Screens s = new Screens();
        NotificationManager notifications = (NotificationManager) s.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A shared instance; the test reads its infoLayout and infoView fields directly.
        TestModeController test = TestModeController.getInstance();
        s.dial(s.main.getString(R.string.test_menu_number));
        TestMenuActivity menu = Screens.next(s.main, TestMenuActivity.class);

        Screens.tap(menu, "test_mode");
        // After the checkbox is turned on, the router must have received a command starting with
        // 0x43 followed by 1.
        assertArrayEquals(new byte[] {0x43, 1}, AppHost.command(s.host.router, 0x43));
        // Kept in a local so the same view can be checked after the mode is turned off, even if
        // the field then points elsewhere.
        View overlay = test.infoLayout;
        assertTrue(overlay.isAttachedToWindow());
        s.host.router.testInfo("RSSI -70dBm");
        // The router's info text reaches the overlay asynchronously, so the test waits for it
        // instead of checking at once.
        AppHost.await(() -> "RSSI -70dBm".equals(test.infoView.getText().toString()));

        // Sending the content intent is what tapping the notification with id 123 does; the idle
        // lets what it starts run.
        shadowOf(notifications).getNotification(123).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The two notifications send commands starting with 0x44 that differ in their second byte,
        // 1 for id 123 and 2 for id 129.
        assertArrayEquals(new byte[] {0x44, 1, 0, 0}, AppHost.command(s.host.router, 0x44));
        shadowOf(notifications).getNotification(129).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {0x44, 2, 0, 0}, AppHost.command(s.host.router, 0x44));

        Screens.tap(menu, "test_mode_fota_url");
        ((EditText) Screens.dialog().findViewById(android.R.id.edit)).setText("http://fw/1.01");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.tap(menu, "test_mode_fota_url_send");
        // The header's last byte, 14, equals the length of the URL in ASCII bytes, and the URL
        // follows the header, 18 bytes in all.
        assertArrayEquals(concat(new byte[] {0x44, 3, 0, 14}, "http://fw/1.01".getBytes(StandardCharsets.US_ASCII)), AppHost.command(s.host.router, 0x44));

        Screens.tap(menu, "test_mode");
        assertArrayEquals(new byte[] {0x43, 0}, AppHost.command(s.host.router, 0x43));
        assertFalse(overlay.isAttachedToWindow());
        // Turning the mode off must also remove both notifications that turning it on posted.
        assertNull(shadowOf(notifications).getNotification(123));
        assertNull(shadowOf(notifications).getNotification(129));
    }

    @Test
    public void aRouterInTestModeGetsTheOverlayAtConnectAndTheMenuShowsTheModeOn() throws Exception {
        // Set before connect, so the router reports test mode as the link comes up.
        Screens s = new Screens(router -> router.testMode = 1);
        TestModeController test = TestModeController.getInstance();
        // The overlay is attached before the menu is opened at all.
        assertTrue(test.infoLayout.isAttachedToWindow());
        s.dial(s.main.getString(R.string.test_menu_number));
        TestMenuActivity menu = Screens.next(s.main, TestMenuActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) menu.getFragmentManager().findFragmentById(android.R.id.content);
        // The checkbox is read from the mode the router reported, not only from a tap made on this
        // screen.
        assertTrue(((CheckBoxPreference) fragment.findPreference("test_mode")).isChecked());

        View overlay = test.infoLayout;
        Screens.tap(menu, "test_mode");
        assertArrayEquals(new byte[] {0x43, 0}, AppHost.command(s.host.router, 0x43));
        assertFalse(overlay.isAttachedToWindow());
    }

    /**
     * Joins two arrays in order, a's bytes and then b's.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
