/*
 * Sets up the shared BTCom against a RouterStandIn on a new Bluetooth socket, and swaps its
 * listener for a dynamic proxy that logs each callback into calls. The constructor must run first.
 * It grants permissions, turns the adapter on, clears the singleton's connections and states,
 * initializes it, and sends the init request. connect() then starts the router and waits for link
 * state 3. awaitCall and last read the log newest-first.
 */
package com.prilevio.btrouter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.AppHost;
import router.RouterStandIn;

/**
 * Joins BTCom to the router stand-in as the app does, and records every listener callback.
 */
class RouterLink {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each entry holds the callback's method name at index 0, followed by its arguments in order.
     */
    final List<Object[]> calls = new ArrayList<>();
    /**
     * A process-wide singleton, so the constructor resets its connections and its link and call
     * states left by earlier tests.
     */
    final BTCom btCom = BTCom.getInstance();
    RouterStandIn router;

    RouterLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new socket for every link, because a socket closed by an earlier test can't connect
        // again.
        router = AppHost.routerOnNewSocket(ADDRESS);
        AppHost.microphone();
        if (btCom.getBTConn() != null)
            btCom.getBTConn().resetConnections();
        btCom.linkState = 0;
        btCom.callState = 0;
        btCom.initialize(app);
        btCom.setBTComListener((BTComListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTComListener.class}, (proxy, method, args) -> {
                    // The array has one slot more than the arguments, for the name. A callback
                    // with no arguments arrives with args null and gives a one-element entry.
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                    // Callbacks that return int get 0, because a null returned for a primitive
                    // return type would fail when unboxed. All other callbacks get null.
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        btCom.requestBcInitialize(new int[] {jp.ne.talsalin.phs.dialer.R.raw.hold_bgm,
                jp.ne.talsalin.phs.dialer.R.raw.low_bt_quality_alarm, jp.ne.talsalin.phs.dialer.R.raw.low_phs_quality_alarm,
                jp.ne.talsalin.phs.dialer.R.raw.low_battery_alarm, jp.ne.talsalin.phs.dialer.R.raw.overlap_call_alarm,
                jp.ne.talsalin.phs.dialer.R.raw.voicemail_guide},
                new String[] {app.getFilesDir().toString(), app.getFilesDir().toString()}, 1, false, false, false, true,
                new float[] {1f, 1f}, new float[] {0.1f, 0.1f}, new float[] {1f, 1f}, true);
    }

    /** Opens the link and waits until it is connected. */
    RouterLink connect() throws Exception {
        router.start();
        btCom.requestBcBTConSetup(ADDRESS);
        // Link state 3 counts as connected here. await idles the main looper while it polls, so
        // callbacks posted there run, and it fails after 15 s.
        AppHost.await(() -> btCom.linkState == 3);
        return this;
    }

    File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The last callback of this name, once it has come. */
    Object[] awaitCall(String name) throws Exception {
        AppHost.await(() -> last(name) != null);
        return last(name);
    }

    Object[] last(String name) {
        // Scans from the end, so the newest call of that name wins. Returns null when none has
        // come yet.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name))
                return calls.get(i);
        }
        return null;
    }
}
