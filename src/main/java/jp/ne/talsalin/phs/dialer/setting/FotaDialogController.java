package jp.ne.talsalin.phs.dialer.setting;

/**
 * Fota処理結果表示ダイアログのコントローラ.
 */
public interface FotaDialogController {

	/**
	 * ダイアログを閉じる.
	 */
	public void dismissDialogs();
	
	/**
	 * BT接続時に呼ばれる.
	 */
	public void startUpdate();
	
	/**
	 * エラーダイアログ表示.
	 * @param result エラーコード
	 */
	public void showError(byte result);
}
