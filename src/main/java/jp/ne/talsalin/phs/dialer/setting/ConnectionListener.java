package jp.ne.talsalin.phs.dialer.setting;

/**
 * 状態監視用リスナ.
 */
public interface ConnectionListener {
	
	/**
	 * 切断時に呼ばれる
	 *
	 */
	public void onDisconnected();
	
	/** 
	 * 接続時に呼ばれる.
	 *
	 */
	public void onConnected();
}
