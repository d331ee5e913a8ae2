package jp.ne.talsalin.phs.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.UUID;

import router.RouterStandIn;

/**
 * The router link for the root and widget tests: the app joined to the router stand-in as a user
 * joins them, and the router taking a new link after one was lost.
 */
public class Links {
    /** The service that connect started. */
    public static ServiceController<BTService> service;

    /**
     * Opens the main screen with Bluetooth off, then turns Bluetooth on, as the system reports it,
     * and waits for the router link. The phone plays sounds and has the main screen on top.
     */
    public static BTPhsActivity connect(AppHost host) throws Exception {
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(host.app, BTPhsActivity.class);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BTPhsActivity activity = host.launch(host.launcher("PhoneAlias"));
        service = Robolectric.buildService(BTService.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);
        return activity;
    }

    /** The router as it takes the app's next link: a new socket with a started stand-in on it. */
    public static RouterStandIn nextRouter() throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppHost.ROUTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        return new RouterStandIn(shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink()).start();
    }

    public static int icon(BTPhsActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
