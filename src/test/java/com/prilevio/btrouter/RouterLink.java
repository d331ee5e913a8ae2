package com.prilevio.btrouter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import router.RouterStandIn;

/**
 * Joins BTCom to the router stand-in as the app does, and records every listener callback.
 */
class RouterLink {
    static final String ADDRESS = "00:11:22:33:44:55";
    final List<Object[]> calls = new ArrayList<>();
    final BTCom btCom = BTCom.getInstance();
    RouterStandIn router;

    RouterLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        router = new RouterStandIn(shadow.getInputStreamFeeder(), shadow.getOutputStreamSink());
        // The microphone: a paced 500 Hz tone, 160 samples every 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) ((i / 8) % 2 == 0 ? 4000 : -4000);
                return size;
            }
        });
        if (btCom.getBTConn() != null)
            btCom.getBTConn().resetConnections();
        btCom.linkState = 0;
        btCom.callState = 0;
        btCom.initialize(app);
        btCom.setBTComListener((BTComListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTComListener.class}, (proxy, method, args) -> {
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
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
        await(() -> btCom.linkState == 3);
        return this;
    }

    File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The last callback of this name, once it has come. */
    Object[] awaitCall(String name) throws Exception {
        await(() -> last(name) != null);
        return last(name);
    }

    /** The payload of the next command of this code that the router receives. */
    byte[] awaitCommand(int code) throws Exception {
        byte[][] got = new byte[1][];
        await(() -> {
            try {
                return (got[0] = router.awaitCommand(code, 10)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return got[0];
    }

    Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name))
                return calls.get(i);
        }
        return null;
    }

    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
