/*
 * Notification listener that clears the low battery reason in BtAlarmController, but only while
 * CallController has an activity. The event's flag and key are not read.
 */
package jp.ne.talsalin.phs.dialer.widget;

import jp.ne.talsalin.phs.dialer.phone.CallController;

/**
 * 電池低通知イベントからステータスバー表示リクエストを受信するクラス
 */
class LowBatteryListener implements NotificationListener {

	/** このクラスを呼び出しているクラス */
	final BtAlarmController controller;
	
	/**
	 * コンストラクタ。<br>
	 * @param controller BtAlarmControllerクラス
	 */
	LowBatteryListener(final BtAlarmController controller) {
		super();
		this.controller = controller;
	}
	
	/* (Non javadoc)
	 * @see jp.ne.talsalin.phs.dialer.widget.NotificationListener#onEvent(int, java.lang.String)
	 */
	@Override
	public void onEvent(final int flag, final String key) {
		// CallControllerがアクティブな場合のみ解除する
		if (CallController.getInstance().hasActivity()) {
			// Clearing lets BtAlarmController start the next lower active reason or stop the
			// alarm.
			controller.setReasonActive(AlertType.LOW_BATTERY, false);
		}
	}
}
