/*
 * Passes the download result byte from responseUiFotaDownload to DialerSettings.notifyFotaError
 * when the dispatcher runs it.
 */
package jp.ne.talsalin.phs.dialer;

import jp.ne.talsalin.phs.dialer.setting.DialerSettings;

class FotaDownloadRunnable implements Runnable {
    private final byte fotaStatus;
    final BTConnManager owner;
    FotaDownloadRunnable(BTConnManager owner, byte fotaStatus) {
        this.owner = owner ;
        this.fotaStatus = fotaStatus ;
    }

    @Override
    public void run() {
        DialerSettings.getInstance().notifyFotaError(fotaStatus);
    }
}
