/*
 * Drives router test mode from the phone side: it sends test, ROM and number-registration requests
 * through BTCom, handles registration results and configuration syncs, and shows a full-screen
 * overlay with a text field while test mode is on. The shared instance holds state its helpers
 * read: testMode, sending and the Timer used by ResponseTimerTask and ResponseTimeoutRunnable,
 * plus the overlay views. setContext must be called before anything that shows a dialog or the
 * overlay. A registration request sets sending and starts a timer; a result, a disconnect or a
 * newer request cancels it, and otherwise the timeout shows a warning.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prilevio.btrouter.BTCom;
import com.prilevio.btrouter.CommonDefine;
import com.prilevio.btrouter.ConfSyncInfo;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DebugLog;
import jp.ne.talsalin.phs.dialer.util.MessageKind;
import jp.ne.talsalin.phs.dialer.util.ShowDialogActivity;
import jp.ne.talsalin.phs.dialer.widget.NotificationListener;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;

public class TestModeController {
    /**
     * Created eagerly when the class loads; its state lasts as long as the class stays loaded.
     */
    private static TestModeController instance = new TestModeController();

    /**
     * Receives forwarded commands and disconnect notices; while null, both are dropped.
     */
    TestModeListener listener;

    Context context;

    WindowManager windowManager;
    View infoLayout;
    TextView infoView;

    /**
     * Last value from setTestMode or onConfSync; refreshOverlay() shows or hides the overlay from
     * it.
     */
    boolean testMode = false;
    /**
     * Set by setAntLevelInvalid() or a sync reporting antenna level -1; cleared by command 0 or a
     * sync with any other level.
     */
    boolean antLevelInvalid = false;

    /**
     * True from startResponseTimer() until cancelResponseTimer(); ResponseTimeoutRunnable warns
     * only while it is true.
     */
    boolean sending = false;

    /**
     * Timer for the pending registration response, null when none is pending.
     */
    Timer timer;

    /**
     * Made once with this controller and handed to StatusBarNotifier each time the overlay is
     * shown.
     */
    NotificationListener forcedHandoffListener = new ForcedHandoffListener(this);
    NotificationListener highspeedHandoffListener = new HighspeedHandoffListener(this);

    public void setTestMode(boolean testMode) {
        // Only a change is acted on: the request to the router goes out before the field is
        // updated, and the overlay then follows the new value.
        if (this.testMode != testMode) {
            requestTestConf(testMode);
            this.testMode = testMode;
            refreshOverlay();
        }
    }

    public void requestTestConf(boolean testMode) {
        AppLog.logDebugWithArgs("API called for sending. API:requestBcTestConf",
                testMode);

        // Sent whatever the current field holds; ErrorHandler.checkResult gets the API name and
        // the returned result.
        ErrorHandler.checkResult("requestBcTestConf",
                BTCom.getInstance().requestBcTestConf(testMode));
    }

    /**
     * Sends nothing; it only notifies the listener locally. Command 0 clears the invalid antenna
     * flag.
     */
    public void forwardCommand(byte command) {
        if (command == 0) {
            antLevelInvalid = false;
        }

        if (listener != null) {
            listener.onCommand(command);
        }
    }

    public void requestTestCommit(byte commitKind, String fwUrl) {
        AppLog.logDebugWithArgs("API called for sending. API:requestBcTestCommit",
                commitKind, fwUrl);

        // fwUrl is passed through unchecked; from the test menu it can be null.
        ErrorHandler.checkResult("requestBcTestCommit",
                BTCom.getInstance().requestBcTestCommit(commitKind, fwUrl));
    }

    public void requestRomConf() {
        AppLog.logDebug("API called for sending. API:requestBcRomConf");

        ErrorHandler.checkResult("requestBcRomConf",
                BTCom.getInstance().requestBcRomConf());
    }

    public void requestAirRegistration() {
        ConnectionState state = BTConnManager.getInstance().getState();
        // Does nothing unless the connection state is CONNECTED; otherwise it sends the AIR
        // request, which starts the response timer, and shows the in-progress dialog.
        if (state.equals(ConnectionState.CONNECTED)) {
            requestTelNumReg(CommonDefine.TELNO_REG_MODE_AIR);
            showAirUnderRegistration();
        }
    }

    public void requestIrmRegistration() {
        ConnectionState state = BTConnManager.getInstance().getState();
        // Same flow as requestAirRegistration with the IRM mode and its own in-progress message.
        if (state.equals(ConnectionState.CONNECTED)) {
            requestTelNumReg(CommonDefine.TELNO_REG_MODE_IRM);
            showIrmUnderRegistration();
        }
    }

    /**
     * 電話番号登録を要求し、タイムアウトタイマーを起動する。
     */
    public void requestTelNumReg(byte regReq) {
        AppLog.logDebugWithArgs(
                "API called for sending. API:requestBcTelNumReg",
                regReq);

        ErrorHandler.checkResult("requestBcTelNumReg",
                BTCom.getInstance().requestBcTelNumReg(regReq));

        // Started after the send; the limit is read from DialerSettings on each request.
        startResponseTimer();
    }

    /**
     * 電話番号登録結果を処理する。
     */
    public void onRegistrationResult(byte regReq, byte regRes, String regMine, String infoText) {
        // Cancelled first so a late timeout cannot warn after the result has come. Any request
        // mode other than AIR is handled as IRM, and only AIR results play an alarm.
        cancelResponseTimer();

        if (regReq == CommonDefine.TELNO_REG_MODE_AIR) {
            if (regRes == CommonDefine.TELNO_REG_OK) {
                showAirResultOk(regMine);
                AlertManager.getInstance().playAlarm(R.raw.number_regist_ok_alarm);
            } else {
                showAirResultNg(infoText);
                AlertManager.getInstance().playAlarm(R.raw.number_regist_ng_alarm);
            }
        } else {
            if (regRes == CommonDefine.TELNO_REG_OK) {
                showIrmResultOk(regMine);
            } else {
                showIrmResultNg(infoText);
            }
        }
    }

    /**
     * Must be set before any method that shows a dialog or the overlay, since those use it
     * directly.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 設定値が更新された場合に処理をする。
     */
    public void onConfSync(ConfSyncInfo info) {
        // The IRM dialog is requested before the AIR one; statuses matching no case leave the
        // screen as it is.
        switch (info.getIrmModeStatus()) {
        case CommonDefine.IRM_S_OK:
            showIrmResultOk(info.getTelNumber());
            break;
        case CommonDefine.IRM_S_NG:
            showIrmResultNg(info.getAirFailSeqNum());
            break;
        case CommonDefine.IRM_S_IN_PROGRESS:
            showIrmUnderRegistration();
            break;
        default:
            break;
        }

        switch (info.getAirModeStatus()) {
        case CommonDefine.AIR_S_OK:
            showAirResultOk(info.getTelNumber());
            break;
        case CommonDefine.AIR_S_NG:
            showAirResultNg(info.getAirFailSeqNum());
            break;
        case CommonDefine.AIR_S_IN_PROGRESS:
            showAirUnderRegistration();
            break;
        default:
            break;
        }

        // Antenna level -1 marks it invalid; any other level clears the flag.
        antLevelInvalid = info.getAntLevel() == -1;

        // Anything other than TEST_MODE_NONE means on. It is written straight to the field rather
        // than through setTestMode, so nothing is sent back to the router; it is then stored in
        // DialerSettings before the overlay is refreshed.
        testMode = info.getTestModeStatus() != CommonDefine.TEST_MODE_NONE;

        DialerSettings.getInstance().setTestMode(testMode);

        refreshOverlay();
    }


    TestModeController() {
    }

    public static TestModeController getInstance() {
        return instance;
    }

    public void setListener(TestModeListener listener) {
        this.listener = listener;
    }

    public void showOverlay() {
        DebugLog.logStackTrace();
        // Adds a full-screen translucent TYPE_TOAST window that takes no focus or touches, so the
        // screen below stays usable, and keeps the window manager and views for hideOverlay() and
        // setInfoText(). Callers must check windowManager first, as refreshOverlay() does, since
        // each call adds another window. The two handoff listeners are also hooked into
        // StatusBarNotifier.
        windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                ,
                PixelFormat.TRANSLUCENT);

        infoLayout = inflater.inflate(R.layout.test_info, null);
        infoView = (TextView) infoLayout.findViewById(R.id.tvInfo);

        windowManager.addView(infoLayout, params);

        StatusBarNotifier.getInstance().setTestModeListener(forcedHandoffListener);
        StatusBarNotifier.getInstance().setTestMode2Listener(highspeedHandoffListener);
    }

    public void hideOverlay() {
        // windowManager being non-null marks a shown overlay; clearing all three fields lets a
        // later showOverlay() start fresh. The status bar test notices are cancelled even when no
        // overlay was shown.
        if (windowManager != null) {
            windowManager.removeView(infoLayout);

            windowManager = null;
            infoLayout = null;
            infoView = null;
        }
        StatusBarNotifier.getInstance().cancelTestMode();
        StatusBarNotifier.getInstance().cancelTestMode2();
    }

    public void setInfoText(String text) {
        // Ignored while the overlay is not shown.
        if (infoView != null) {
            infoView.setText(text);
        }
    }

    public boolean isAntLevelInvalid() {
        return antLevelInvalid;
    }

    public void setAntLevelInvalid() {
        this.antLevelInvalid = true;
    }

    /**
     * Bluetooth通信切断時の処理をする。
     */
    public void onBluetoothDisconnected() {
        // Cancelled first so no timeout warning follows a disconnect.
        cancelResponseTimer();

        // The disconnect warning is shown only when ShowDialogActivity reports that a dialog is
        // already showing.
        if (ShowDialogActivity.isShowing()) {
            String message = context.getString(R.string.bt_disconected);
            ShowDialogActivity.show(context, MessageKind.WARNING, message);
        }

        // testMode keeps its value here, so a later refreshOverlay() with testMode on shows the
        // overlay again.
        hideOverlay();

        if (listener != null) {
            listener.onDisconnected();
        }
    }

    void showIrmResultOk(String telNo) {
        String message = context.getString(R.string.irm_result_ok);
        ShowDialogActivity.show(context, MessageKind.INFO, message);
    }

    void showIrmResultNg(String infoText) {
        String message = context.getString(R.string.irm_result_ng);
        ShowDialogActivity.show(context, MessageKind.ERROR, message);
    }

    void showIrmUnderRegistration() {
        String message = context.getString(R.string.irm_under_registration);
        ShowDialogActivity.show(context, MessageKind.PROGRESS, message);
    }

    /**
     * The message is the success string, the registered number, then a fixed format string filled
     * with the model name from the connection manager's ConfSyncInfo, each on its own line.
     */
    void showAirResultOk(String telNo) {
        String message = context.getString(R.string.air_result_ok);
        message += "\n";
        message += telNo;
        message += "\n";
        message += String.format(
                "%s\u306e\u96fb\u6e90\u3092\u304a\u5207\u308a\u304f\u3060\u3055\u3044",
                BTConnManager.getInstance().getConfSyncInfo().getModelName()
        );
        ShowDialogActivity.show(context, MessageKind.INFO, message);
    }

    void showAirUnderRegistration() {
        String message = context.getString(R.string.air_under_registration);
        ShowDialogActivity.show(context, MessageKind.PROGRESS, message);
    }

    void showAirResultNg(String infoText) {
        String message = context.getString(R.string.air_result_ng);

        // The INFO line appears only for a non-empty infoText: "E12" adds the line "INFO:E12"
        // before the model-name line.
        if (infoText != null && !infoText.equals("")) {
            message += "\n";
            message += "INFO:";
            message += infoText;
        }
        message += "\n";
        message += String.format(
                "%s\u306e\u96fb\u6e90\u3092\u304a\u5207\u308a\u304f\u3060\u3055\u3044",
                BTConnManager.getInstance().getConfSyncInfo().getModelName()
        );
        ShowDialogActivity.show(context, MessageKind.ERROR, message);
    }

    void startResponseTimer() {
        // sending is what ResponseTimeoutRunnable checks. With a limit of 30 seconds the task
        // fires after 30000 ms. A timer left from an earlier request is cancelled first.
        cancelResponseTimer();
        sending = true;
        // A fresh Timer for each request, because a cancelled java.util.Timer cannot schedule
        // again.
        timer = new Timer();
        int sec = DialerSettings.getInstance().getTelNumRegLimit();
        timer.schedule(new ResponseTimerTask(this), TimeUnit.SECONDS.toMillis(sec));
    }

    void cancelResponseTimer() {
        // sending is cleared before the timer stops, so a timeout already posted to the UI thread
        // finds it false and shows nothing. With no timer pending, clearing the flag is all it
        // does.
        sending = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Brings the overlay in line with testMode: shown when on, removed together with the status
     * bar notices when off.
     */
    void refreshOverlay() {
        if (testMode) {
            // An overlay already on screen is kept, so repeated syncs add no second one.
            if (windowManager == null) {
                showOverlay();
            }
        } else {
            hideOverlay();
        }
    }
}
