/*
 * Runs when the user confirms the FOTA download. It asks DialerSettings to send the download
 * request, then has the owning FotaUpdatePreference start its update screen.
 */
package jp.ne.talsalin.phs.dialer.setting;

import jp.ne.talsalin.phs.dialer.util.Callback;

/**
 * FOTAダウンロード中止コールバック
 */
class FotaDownloadCallback implements Callback {
    final FotaUpdatePreference owner;

    /**
     * コンストラクタ. スコープは非公開
     *
     * @param aOwner 呼び出し元
     */
    FotaDownloadCallback(FotaUpdatePreference aOwner) {
        this.owner = aOwner;
    }

    @Override
    public void execute() {
        // The download request is sent first, then the owner starts its update screen. Nothing
        // here waits for a reply.
        DialerSettings.getInstance().requestBcFotaDownload();
        /* ソフトウェアアップデート開始 */
        owner.startFotaUpdate();
    }
}
