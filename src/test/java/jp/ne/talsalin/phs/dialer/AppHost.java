/*
 * Builds the environment that the dialer tests run the app in. It grants permissions, bonds the
 * router address, opens a RouterStandIn on a new socket, feeds a microphone, and installs
 * ContactsProviderStandIn and CallLogProviderStandIn. It then stops threads left by an earlier app
 * and replaces the app's singletons through reflection. Only after that does it run app.onCreate
 * and start the router. Tests then drive the app with launch, connect, runStartedServices and
 * command. Each of these waits through await, which idles the main looper between checks.
 */
package jp.ne.talsalin.phs.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.prilevio.btrouter.BTCom;

import jp.ne.talsalin.phs.dialer.widget.WidgetController;

import provider.CallLogProviderStandIn;
import provider.ContactsProviderStandIn;
import router.RouterStandIn;

/**
 * The app's host for tests and the start command: Robolectric's phone with Bluetooth on, the
 * router stand-in bonded and answering, a microphone, and the system providers' stand-ins. Each
 * host starts from fresh app singletons, as a new process would.
 */
public class AppHost {
    public static final String ROUTER = "00:11:22:33:44:55";
    public final Application app = RuntimeEnvironment.getApplication();
    public final RouterStandIn router;
    /** The service that the app started last. */
    public ServiceController<? extends Service> service;

    public AppHost() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Only the router is bonded. BTRouterSelectActivityTest empties this set to reach the
        // no-router path.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ROUTER)));
        // Created before app.onCreate and router.start, so the app's first link opens the socket
        // this router is attached to.
        router = routerOnNewSocket(ROUTER);
        microphone();

        // The phone plays sounds (airplane mode off, media readable) and shows the main screen on top.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // Every media source reports a 1000 ms duration and no preparation delay, so a player can
        // be built for any resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A single running task whose top activity is BTPhsActivity. Code that asks the
        // ActivityManager for the foreground task therefore sees the main screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BTPhsActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ContactsProviderStandIn.install();
        CallLogProviderStandIn.install();
        // The previous app's connect and status-poll threads would go on calling the library.
        BTConnManager.getInstance().stopConnectThread();
        WidgetController.getInstance().onPause();
        // Comes after the old threads are stopped and before app.onCreate, so onCreate fills the
        // new singletons rather than the previous test's.
        freshSingletons();
        app.onCreate();
        router.start();
    }

    /**
     * The router stand-in on the device's socket, which the app's next link opens. Robolectric
     * keeps one socket until it is reset, and a closed one can't connect again.
     */
    public static RouterStandIn routerOnNewSocket(String address) throws Exception {
        // Clears the socket Robolectric keeps for the device, so the call below creates a new one.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The router reads what the app writes from the output sink, and answers through the input
        // feeder.
        return new RouterStandIn(shadow.getInputStreamFeeder(), shadow.getOutputStreamSink());
    }

    /** The microphone: a paced 500 Hz tone, 160 samples every 20 ms. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep paces each read like a live recorder. The sign flips every 8
                    // samples, a 16-sample period, so at 160 samples per 20 ms (8000 per second)
                    // the tone is 500 Hz. The phase restarts at every read because i starts from
                    // 0.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. The buffer is still filled and
                    // its full size returned.
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) ((i / 8) % 2 == 0 ? 4000 : -4000);
                return size;
            }
        });
    }

    /** Replaces each app singleton with a new one, and drops the library's link state. */
    private static void freshSingletons() throws Exception {
        // The last app's connect thread would go on polling and open a link over this one.
        if (BTConnManager.getInstance() != null)
            BTConnManager.getInstance().stopConnectThread();
        // A relative path, so it depends on the working directory. Files.walk descends into
        // subpackages as well.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("jp/ne/talsalin/phs/dialer"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(p).toString();
                // Skips non-class files and nested or anonymous classes, whose file names hold a
                // $.
                if (!name.endsWith(".class") || name.contains("$"))
                    continue;
                // Turns the relative path into a class name. For example,
                // jp/ne/talsalin/phs/dialer/Foo.class becomes jp.ne.talsalin.phs.dialer.Foo.
                Class<?> c = Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""));
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, non-final fields whose type is the declaring class itself count
                    // as a singleton to replace.
                    if (f.getType() != c || !Modifier.isStatic(m) || Modifier.isFinal(m))
                        continue;
                    f.setAccessible(true);
                    Object fresh = null;
                    // Activities and services are set to null, since the system creates those.
                    // Other classes get a new instance from their no-argument constructor, or null
                    // when they have none. An exception thrown by that constructor ends the host's
                    // setup.
                    if (!Activity.class.isAssignableFrom(c) && !Service.class.isAssignableFrom(c)) {
                        try {
                            Constructor<?> k = c.getDeclaredConstructor();
                            k.setAccessible(true);
                            fresh = k.newInstance();
                        } catch (NoSuchMethodException e) {
                            fresh = null;
                        }
                    }
                    f.set(null, fresh);
                }
            }
        }
        // BTCom lies outside the scanned package, so its connections, linkState and callState are
        // reset here by hand on the existing instance.
        if (BTCom.getInstance().getBTConn() != null)
            BTCom.getInstance().getBTConn().resetConnections();
        for (String name : new String[] {"linkState", "callState"}) {
            Field f = BTCom.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setByte(BTCom.getInstance(), (byte) 0);
        }
    }

    /** The launcher's intent for one of the app's launcher aliases. */
    public Intent launcher(String alias) {
        // Alias names are relative to the app package. For example, "PhoneAlias" becomes
        // jp.ne.talsalin.phs.dialer.PhoneAlias.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, "jp.ne.talsalin.phs.dialer." + alias));
    }

    public BTPhsActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible, so
        // the returned screen is showing.
        return Robolectric.buildActivity(BTPhsActivity.class, intent).setup().get();
    }

    /** Creates and starts the services that the app has asked for, as the system does. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue of started-service intents. Each one builds a new controller with start
        // id 1, so service ends up holding only the last.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        }
    }

    /**
     * The app launched from the launcher with its service running, once the router is connected
     * and config-synced.
     */
    public BTPhsActivity connect() throws Exception {
        BTPhsActivity main = launch(launcher("PhoneAlias"));
        runStartedServices();
        await(() -> BTConnManager.getInstance().getState() == ConnectionState.CONNECTED);
        // Drops the activities started on the way, so a test's next getNextStartedActivity sees
        // only what the test itself causes.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** Waits for the router's next command of this code from the app, and returns its payload. */
    public static byte[] command(RouterStandIn router, int code) throws Exception {
        // A one-element array, because the lambda can only write into an effectively final local.
        byte[][] payload = new byte[1][];
        await(() -> {
            try {
                // Each try calls awaitCommand with 10. On null, await idles the main looper and
                // tries again until its 15 s deadline.
                return (payload[0] = router.awaitCommand(code, 10)) != null;
            } catch (InterruptedException e) {
                // BooleanSupplier can't throw a checked exception, so an interruption becomes a
                // test failure.
                throw new AssertionError(e);
            }
        });
        return payload[0];
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles first, so work posted to the main looper, such as broadcasts and UI updates,
            // runs before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The deadline is checked only after the condition, so a condition met at the last
            // moment still passes. The 10 ms sleep gives background threads time to make progress.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
