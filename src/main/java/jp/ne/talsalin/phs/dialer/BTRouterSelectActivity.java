/*
 * Screen for choosing the Bluetooth router to connect to. The upper list shows paired devices that
 * BluetoothStateManager treats as routers, plus the saved router when it is not among them. The
 * lower list holds devices found by discovery, which the Search button starts and stops and a
 * Timer ends after the configured limit. Every device row carries its MAC address as its view tag,
 * used both to find the row again and as the address saved on selection. Tapping a row stores its
 * address and name in DialerSettings, asks BTConnManager to connect and closes the screen.
 */
package jp.ne.talsalin.phs.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class BTRouterSelectActivity extends BaseActivity implements OnClickListener {
    /**
     * True only between a successful startDiscovery and the next stopSearch; it decides what the
     * Search button does.
     */
    boolean discovering = false;
    /**
     * Replaced by a new Timer on each search and set to null by stopSearch, because a cancelled
     * Timer cannot schedule again.
     */
    Timer discoveryTimer = new Timer();
    /**
     * Registered in onCreate for found, name-changed and bond-state broadcasts, and unregistered
     * in onFinishing.
     */
    BroadcastReceiver deviceReceiver = new DeviceDiscoveryReceiver(this);
    LinearLayout pairedListLayout, deviceListLayout;
    Button searchButton;

    /**
     * Stops any running search and rebuilds only the paired list; the discovered list is cleared
     * on the next startSearch instead.
     */
    void refreshList() {
        AppLog.logDebug("called.");
        stopSearch();
        pairedListLayout.removeAllViews();
        loadDevices();
    }

    /**
     * Exceptions are logged, not raised. For example, unregisterReceiver throws
     * IllegalArgumentException when onCreate failed before registering the receiver.
     */
    @Override
    protected void onFinishing() {
        super.onFinishing();
        try {
            stopSearch();
            unregisterReceiver(deviceReceiver);
        }
        catch (Exception e) {
            AppLog.logWarning("Exception : " + e);
        }
    }

    /**
     * Looks the row up by its address tag, so a device reported more than once keeps one row whose
     * texts are refreshed.
     */
    void addOrUpdateDevice(BluetoothDevice device) {
        View view = deviceListLayout
                .findViewWithTag(device.getAddress());
        if (view == null) {
            view = createDeviceView(device);
            deviceListLayout.addView(view);
        } else {
            updateDeviceView(device);
        }
    }

    /**
     * The saved address is nulled once a paired router matches it, so the extra row below is added
     * only for a saved router that is not in the paired list.
     */
    void loadDevices() {
        AppLog.logDebug("called.");

        // load list of paired devices.
        String selectedRouter = DialerSettings.getInstance()
                .getSelectedRouterMacAddress();

        Set<BluetoothDevice> devices = BluetoothStateManager.getInstance().findRouterDevices();
        for (BluetoothDevice device : devices) {
            if (BluetoothStateManager.getInstance().isRouterAddress(device.getAddress())) {
                View view = createDeviceView(device);
                pairedListLayout.addView(view);
                if (selectedRouter != null
                        && selectedRouter.equals(device.getAddress())) {
                    selectedRouter = null;
                }
            }
        }

        // add selected router if it's not in the paired list.
        if (selectedRouter != null) {
            // Built like createDeviceView, with text1 and the address tag, so selectDevice reads
            // it the same way. The name comes from settings because there is no BluetoothDevice
            // for this row.
            String selectedRouterName = DialerSettings.getInstance().getSelectedRouterName();
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(android.R.layout.simple_list_item_activated_2, null);
            // font apply.
            DialogUtil.applyTypeface(view);

            TextView name = (TextView) view
                    .findViewById(android.R.id.text1);
            TextView address = (TextView) view
                    .findViewById(android.R.id.text2);
            name.setText(selectedRouterName);
            address.setText(selectedRouter);
            view.setTag(selectedRouter);
            view.setOnClickListener(this);
            view.setBackgroundDrawable(getResources().getDrawable(
                    android.R.drawable.list_selector_background));
            pairedListLayout.addView(view);
        }

        // Placeholder shown when no row was added. It has no click listener, so it cannot be
        // selected.
        if (pairedListLayout.getChildCount() == 0) {
            pairedListLayout.addView(createNoDeviceView());
        }
    }

    /**
     * Does nothing when no discovered row has this address.
     */
    void updateDeviceView(BluetoothDevice device) {
        View view = deviceListLayout.findViewWithTag(device.getAddress());

        if (view != null) {
            TextView name = (TextView)view.findViewById(android.R.id.text1);
            TextView address = (TextView)view.findViewById(android.R.id.text2);

            name.setText(device.getName());
            address.setText(device.getAddress());
        }
    }

    View createDeviceView(BluetoothDevice device) {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(android.R.layout.simple_list_item_activated_2, null);
        // font apply.
        DialogUtil.applyTypeface(v);

        TextView name = (TextView) v.findViewById(android.R.id.text1);
        TextView address = (TextView) v.findViewById(android.R.id.text2);
        name.setText(device.getName());
        address.setText(device.getAddress());
        v.setTag(device.getAddress());
        v.setOnClickListener(this);
        v.setBackgroundDrawable(getResources().getDrawable(
                android.R.drawable.list_selector_background));

        return v;
    }

    /**
     * Clears the discovered list and starts discovery. A false result throws, which onClick turns
     * into an error dialog, and discovering stays false.
     */
    void startSearch() {
        AppLog.logDebug("called.");

        deviceListLayout.removeAllViews();
        if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
            throw new RuntimeException(
                    "BluetoothAdapter#startDiscovery() failed.");
        }
        // Schedules DiscoveryTimerTask after the limit from settings; for example, 12 seconds
        // becomes 12000 ms.
        discoveryTimer = new Timer();
        int searchSeconds = DialerSettings.getInstance().getDeviceSearchLimit();
        discoveryTimer.schedule(new DiscoveryTimerTask(this),
                TimeUnit.SECONDS.toMillis(searchSeconds));

        discovering = true;
        searchButton.setText(R.string.router_select_searching);
    }

    /**
     * Can be called at any time. The button text is always reset, discovery is cancelled only if
     * it was started here, and the timer is cancelled once and then dropped.
     */
    void stopSearch() {
        AppLog.logDebugWithArgs("called.", discovering);

        searchButton.setText(R.string.router_select_search);
        if (discovering) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            discovering = false;
        }
        if (discoveryTimer != null) {
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
    }

    View createNoDeviceView() {
        LayoutInflater inflater = getLayoutInflater();
        TextView text = (TextView) inflater.inflate(
                android.R.layout.simple_list_item_activated_1, null);
        // font apply.
        DialogUtil.applyTypeface(text);

        text.setText(R.string.router_select_nodevice);

        return text;
    }

    /**
     * The Search button toggles discovery, and every other clicked view is treated as a device
     * row. Any exception is shown as an error dialog.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.bSearch:
                    if (discovering) {
                        stopSearch();
                    } else {
                        // Discovery is attempted only when Bluetooth is enabled; otherwise a toast
                        // is shown.
                        if (BluetoothStateManager.getInstance().isBluetoothEnabled()) {
                            // get bluetooth status.
                            BTConnManager.getInstance().refreshState();
                            startSearch();
                        }
                        else {
                            // show toast when using bluetooth is disabled.
                            DialogUtil.showToast(this,
                                    this.getString(R.string.router_select_invalid_bt));
                        }
                    }
                    break;

                default:
                    selectDevice(view);
                    break;
            }
        } catch (Exception e) {
            ErrorHandler.showErrorDialog(this, e);
        }
    }

    /**
     * The list layouts must be found before loadDevices fills them. Any exception during setup is
     * shown as an error dialog.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.device_list, null);
            // font apply.
            DialogUtil.applyTypeface(view);
            setContentView(view);

            setTitle(R.string.router_select_title);

            pairedListLayout = (LinearLayout) findViewById(R.id.llPairingList);
            deviceListLayout = (LinearLayout) findViewById(R.id.llDeviceList);

            loadDevices();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            this.registerReceiver(deviceReceiver, filter);

            searchButton = (Button) findViewById(R.id.bSearch);
            searchButton.setOnClickListener(this);
        } catch (Exception e) {
            ErrorHandler.showErrorDialog(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bt_router_select, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebugWithArgs("called." , item);
        boolean result = true;

        switch (item.getItemId()) {
            // Clears the saved router and opens the system Bluetooth settings without closing this
            // screen; onResume rebuilds the list on return.
            case R.id.menu_bt_select_delete:
                stopSearch();
                DialerSettings.getInstance().setSelectedRouterMacAddress(null);
                DialerSettings.getInstance().setSelectedRouterName(null);

                //transit BT setting.
                Intent intent = new Intent();
                intent.setAction("android.settings.BLUETOOTH_SETTINGS");
                startActivity(intent);

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the paired list on every resume, so pairing changes made elsewhere appear.
        refreshList();
    }

    /**
     * Refreshes connection state, saves the row's tag as the address and its text1 as the name,
     * connects to that address and closes the screen.
     */
    public void selectDevice(View view) {
        AppLog.logDebug("called.");

        // get bluetooth status.
        BTConnManager.getInstance().refreshState();

        String address = (String)view.getTag();
        TextView name = (TextView)view.findViewById(android.R.id.text1);

        DialerSettings.getInstance().setSelectedRouterMacAddress(address);
        DialerSettings.getInstance().setSelectedRouterName((String)name.getText());

        // connect to the selected router.
        BTConnManager.getInstance().connectTo(address);

        finish();
    }
}
