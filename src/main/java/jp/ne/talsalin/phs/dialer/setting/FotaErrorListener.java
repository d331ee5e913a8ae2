package jp.ne.talsalin.phs.dialer.setting;

/**
 * 設定画面Fota確認監視用リスナ.
 */
public interface FotaErrorListener extends ConnectionListener{
	/**
	 * エラー受信通知.
	 * @param result	状態コード
	 */	
	void onFotaError(byte result);
	
}
