package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;

/**
 * The location conf result goes to showFotaDialogError, not a location handler.
 */
class LocConfRunnable implements Runnable {
    private final byte locConf;
    final BTConnManager owner;
    LocConfRunnable(BTConnManager owner, byte locConf) {
        this.owner = owner;
        this.locConf = locConf;
    }

    @Override
    public void run() {
        DialerSettings.getInstance().showFotaDialogError(locConf);
    }
}
