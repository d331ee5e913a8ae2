/*
 * Runs once per process start and hands the application context to the app's singletons in a fixed
 * order before any activity is created. The order runs from the UI dispatcher through the
 * settings, database, call log, contacts, call, test mode, alert and alarm managers, ending with
 * the font loader.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Application;
import android.content.Context;

import jp.ne.talsalin.phs.dialer.db.DialerDatabaseHelper;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.phone.AlertManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;
import jp.ne.talsalin.phs.dialer.widget.BtAlarmController;

public class BTApplication extends Application {
    /**
     * Holds this Application itself, so every manager receives a context that lives as long as the
     * process.
     */
    Context appContext;

    @Override
    public void onCreate() {
        AppLog.logDebug("called.");
        // Must be set before the calls below, each of which is passed appContext.
        appContext = this;

        //create ui dispatcher.
        UiDispatcher.prepare();

        // setup BluetoothState Manager.
        BluetoothStateManager.getInstance().init(appContext);

        // setup DialerSettings Manager.
        DialerSettings.getInstance().setContext(appContext);

        // setup database helper.
        DialerDatabaseHelper.init(appContext);

        //setup calllog dao.
        CallLogDao.getInstance().setContext(appContext);

        // attach contact manager.
        ContactManager.getInstance().attach(appContext);

        // setup call controller.
        CallController.getInstance().setContext(appContext);

        // setup test mode controller.
        TestModeController.getInstance().setContext(appContext);

        // setup alert manager.
        AlertManager.getInstance().init(appContext);

        // init alarm controller.
        BtAlarmController.getInstance().init(appContext);

        // load font
        DialogUtil.loadTypeface(appContext);
    }

    /**
     * Only logs; Android does not call onTerminate on production devices.
     */
    @Override
    public void onTerminate() {
        AppLog.logDebug("called.");
    }
}
