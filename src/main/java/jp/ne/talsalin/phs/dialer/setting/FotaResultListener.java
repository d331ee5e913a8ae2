package jp.ne.talsalin.phs.dialer.setting;

/**
 * 設定画面Fota確認通知監視用リスナ.<br>
 */
public interface FotaResultListener extends ConnectionListener{
	
	/**
	 * 確認結果通知.
	 * @param errorCode	エラーコード
	 * @param latest	最新OSバージョン
	 * @param current	現在OSバージョン
	 * @param result	確認結果
	 */	
	void onFotaResult(byte errorCode, String latest, String current, byte result);

}
