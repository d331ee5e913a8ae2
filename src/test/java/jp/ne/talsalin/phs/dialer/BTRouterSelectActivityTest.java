/*
 * Covers the router-select screen when no router is bonded. The launcher and its started service
 * lead to BTRouterSelectActivity, which first shows the no-device text. A search then starts
 * discovery, and a found-device broadcast adds a row tagged with the address. Clicking that row
 * saves the router's address and name, closes the screen, and leads to a connection. Reopened, the
 * screen lists the saved router. Its delete menu clears the saved address and opens the system
 * Bluetooth settings.
 */
package jp.ne.talsalin.phs.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;

@RunWith(RobolectricTestRunner.class)
public class BTRouterSelectActivityTest {

    @Test
    public void withNoRouterTheScreenOpensAndAFoundRouterIsSavedAndConnectedOrForgotten() throws Exception {
        AppHost host = new AppHost();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Empties the bonded set that AppHost made, so the app starts with no known router.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        host.launch(host.launcher("PhoneAlias"));
        host.runStartedServices();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BTRouterSelectActivity.class.getName(), opened.getComponent().getClassName());

        BTRouterSelectActivity screen = Robolectric.buildActivity(BTRouterSelectActivity.class, opened).setup().get();
        // With nothing paired, the list holds a single TextView showing router_select_nodevice.
        assertEquals(host.app.getString(R.string.router_select_nodevice), ((TextView) screen.pairedListLayout.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.bSearch).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice router = adapter.getRemoteDevice(AppHost.ROUTER);
        shadowOf(router).setName("PR-100");
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, router));
        // The wait idles the main looper, so the found-device broadcast is delivered and its row
        // added.
        AppHost.await(() -> screen.deviceListLayout.findViewWithTag(AppHost.ROUTER) != null);

        screen.deviceListLayout.findViewWithTag(AppHost.ROUTER).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(AppHost.ROUTER, DialerSettings.getInstance().getSelectedRouterMacAddress());
        assertEquals("PR-100", DialerSettings.getInstance().getSelectedRouterName());
        // No further step is needed: saving the router is enough for the app to connect.
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);

        // Opened again, it lists the saved router; forgetting it clears it and opens the system's
        // Bluetooth settings.
        BTRouterSelectActivity again = Robolectric.buildActivity(BTRouterSelectActivity.class).setup().get();
        assertNotNull(again.pairedListLayout.findViewWithTag(AppHost.ROUTER));
        shadowOf(again).clickMenuItem(R.id.menu_bt_select_delete);
        assertNull(DialerSettings.getInstance().getSelectedRouterMacAddress());
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(again).getNextStartedActivity().getAction());
    }
}
