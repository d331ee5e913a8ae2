/*
 * Carries the result, version, URL and force-update byte from responseUiFotaQuery to
 * DialerSettings.notifyFotaResult in the same order. The flags field holds the forceUpdate byte.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;

class FotaQueryRunnable implements Runnable {
    private final byte status;
    private final String version;
    private final String url;
    private final byte flags;
    final BTConnManager owner;

    FotaQueryRunnable(BTConnManager owner, byte status, String version, String url, byte flags) {
        this.owner = owner ;
        this.status = status ;
        this.version = version ;
        this.url = url ;
        this.flags = flags ;
    }

    @Override
    public void run() {
        DialerSettings.getInstance().notifyFotaResult(status, version, url, flags);
    }
}
