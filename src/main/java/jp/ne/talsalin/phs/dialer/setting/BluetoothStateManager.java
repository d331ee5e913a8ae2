/*
 * Answers questions about the phone and its Bluetooth state from one shared instance: whether
 * BTService is running, whether Bluetooth is on, which bonded devices are routers, whether a
 * headset is connected or plugged, the ringer and airplane modes, and which activity is on top.
 * init(Context) must run before most instance queries, since it stores the context, the
 * ActivityManager and the home-activity list that they read. requestHeadsetProxy() asks the
 * adapter for a headset profile proxy, and HeadsetProxyListener later stores or clears it in the
 * headset field that isHeadsetConnected() reads. The wired-headset flag is whatever
 * setHeadsetPlugged() last stored.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.ne.talsalin.phs.dialer.BTService;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneActivity;
import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * 端末やBluetoothの状態を取得する。
 */
public class BluetoothStateManager {

    public static final UUID EMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Created eagerly when the class loads, so getInstance() returns this object from the first
     * call on.
     */
    private static BluetoothStateManager instance = new BluetoothStateManager();

    /**
     * Compared with each running service's getClassName() in isServiceRunning; the canonical name
     * equals that binary name as long as BTService is not a nested class.
     */
    private static final String serviceClassName = BTService.class.getCanonicalName();

    /**
     * Starts false and holds whatever setHeadsetPlugged() last gave; nothing here checks the real
     * jack state.
     */
    boolean headsetPlugged = false;

    ActivityManager activityManager;
    KeyguardManager keyguardManager;

    /**
     * Null until HeadsetProxyListener.onServiceConnected stores a proxy, and null again after
     * onServiceDisconnected; isHeadsetConnected() treats null as not connected.
     */
    BluetoothHeadset headset;
    Context context;

    /**
     * Raw list of ResolveInfo for activities handling MAIN with category HOME, filled by init();
     * isHomeOnTop() casts each element back to ResolveInfo.
     */
    List homeActivities;

    BluetoothStateManager(){
    }

    public static BluetoothStateManager getInstance() {
        return instance;
    }


    /**
     * Static, so it needs no init() and uses the given context. It walks the running services
     * (limit Integer.MAX_VALUE, so no cap in practice), logs each one visited, and returns true at
     * the first whose class name equals BTService's.
     */
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            AppLog.logDebugWithArgs("runningService : ", runningService.service);
            if (serviceClassName.equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calling it again replaces the context, ActivityManager and home list. The home list is
     * queried only here, so home apps installed afterwards are not seen by isHomeOnTop().
     */
    public void init(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        homeActivities = context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public void setHeadsetPlugged(boolean headsetPlugged) {
        this.headsetPlugged = headsetPlugged;
    }

    /**
     * 指定されたBDアドレスがルーターのものかどうかを返す。
     */
    public boolean isRouterAddress(String addr) {
        boolean result = false;
        // A null address never matches.
        if ( addr != null) {
            String[] routerAddreses = context.getResources().getStringArray(R.array.router_address);
            // Prefix match against each entry of the router_address array resource: an entry
            // holding the first octets of a BD address matches every address that starts with
            // them, and one matching entry is enough.
            for (int i=0; i<routerAddreses.length; i++) {
                if (routerAddreses[i]!=null && addr.startsWith(routerAddreses[i])) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * BluetoothのON/OFF状態を返す。Bluetooth非サポートの場合は常にfalse。
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * ロックされているかどうかを返す。
     */
    public boolean isKeyguardLocked() {
        // Fetched on first use and cached; needs the context from init().
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * ペアリングされているBluetoothデバイスをログ出力し、ヘッドセットのプロキシを要求する。
     */
    public void requestHeadsetProxy() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }

        // Bonded devices are only logged; they do not affect the proxy request below.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            AppLog.logDebug(device.getName()  + " : " + device.getAddress());
        }

        // The proxy arrives asynchronously through the listener, so isHeadsetConnected() keeps
        // returning false until onServiceConnected has run. Each call makes a new listener and a
        // new request.
        HeadsetProxyListener listener = new HeadsetProxyListener(this);
        adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
    }

    /**
     * ヘッドセットに接続されているかを調べる。
     */
    public boolean isHeadsetConnected() {
        if (headset != null) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            // Returns true at the first device in STATE_CONNECTED; devices in other states are
            // logged with their state and skipped.
            for (BluetoothDevice device : devices) {
                int state = headset.getConnectionState(device);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    return true;
                }
                AppLog.logDebugWithArgs(device.getName(), state);
            }
        }
        return false;
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    /**
     * ペアリングされているルーターのMACアドレスを返す。
     * 見つからない場合は選択済みルーターのMACアドレスを返す。
     * @return ルーターのMACアドレス
     */
    public String findRouterAddress() {
        // The first bonded router is returned. Set order is not fixed, so with several routers
        // bonded, any one of them may come back. Without an adapter no device is bonded.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices()
                : new HashSet<BluetoothDevice>();
        for (BluetoothDevice device : devices) {
            if (isRouterAddress(device.getAddress())) {
                return device.getAddress();
            }
        }

        // Fallback when no bonded device is a router: the MAC address DialerSettings holds as the
        // selected router is returned as is.
        DialerSettings ds = DialerSettings.getInstance();
        return ds.getSelectedRouterMacAddress();
    }

    /**
     * ペアリングしているルーターのデバイス一覧を返す。
     */
    public Set findRouterDevices() {
        // Collects every bonded device whose address passes isRouterAddress(); the raw Set is
        // empty when none match.
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Set ret = new HashSet<BluetoothDevice>();
        for (BluetoothDevice device : devices) {
            if (isRouterAddress(device.getAddress())) {
                ret.add(device);
            }
        }
        return ret;
    }

    /**
     * 着信音モードを取得する
     */
    public int getRingerMode() {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Returns the platform's ringer mode constant: normal, vibrate or silent.
        return mgr.getRingerMode();
    }

    /**
     * 機内モードの状態を取得する
     */
    public boolean isAirplaneModeOn() {
        boolean isOn;
        try {
            // Any non-zero value of AIRPLANE_MODE_ON counts as on.
            isOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0;
        } catch (Settings.SettingNotFoundException e) {
            AppLog.logWarning("Setting reading of mode inside the plane went wrong.");
            // Callers that hold back while airplane mode is on therefore also hold back when the
            // setting cannot be read.
            isOn = true;    // 判定できないときはONとして扱う
        }
        return isOn;
    }

    /**
     * HOMEが最前面か調べる
     */
    public boolean isHomeOnTop() {
        // Takes the top activity of the most recent task; a home activity matches only if both its
        // package and class name equal it.
        ComponentName topActivityName = activityManager.getRunningTasks(1).get(0).topActivity;
        for (Object homeActivityName : homeActivities) {
            ActivityInfo currentHome = ((ResolveInfo) homeActivityName).activityInfo;
            if ((currentHome.packageName.equals(topActivityName.getPackageName()) &&
                        currentHome.name.equals(topActivityName.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * PhoneActivityが最前面か調べる。
     */
    public boolean isPhoneActivityOnTop() {
        ComponentName topActivityName = activityManager.getRunningTasks(1).get(0).topActivity;
        // Compares only the class name of the top activity of the most recent task, not its
        // package.
        return topActivityName.getClassName().equals(PhoneActivity.class.getName());
    }

    /**
     * 端末機種名を返す
     */
    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * TelephonyManagerから電話番号を得る。
     */
    public String getPhoneNumber() {
        // Null when no TelephonyManager is available; otherwise getLine1Number()'s result, which
        // can itself be null or empty when the device has no stored line number.
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr!=null) {
            return mgr.getLine1Number();
        }
        return null;
    }
}
