/*
 * Notification listener that, on any event, clears the low Bluetooth reason in BtAlarmController.
 * The controller then starts the next lower active reason or stops the alarm.
 */
package jp.ne.talsalin.phs.dialer.widget;

/**
 * Bluetooth微弱通知イベントからステータスバー表示リクエストを受信するクラス
 */
class LowBtListener implements NotificationListener {

	/** このクラスを呼び出しているクラス */
	final BtAlarmController controller;
	
	/**
	 * コンストラクタ。<br>
	 * @param controller BtAlarmControllerクラス
	 */
	LowBtListener(final BtAlarmController controller) {
		super();
		this.controller = controller;
	}
	
	/* (Non javadoc)
	 * @see jp.ne.talsalin.phs.dialer.widget.NotificationListener#onEvent(int, java.lang.String)
	 */
	@Override
	public void onEvent(final int flag, final String key) {
		controller.setReasonActive(AlertType.LOW_BT, false);
	}
}
