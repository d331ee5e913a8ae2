package jp.ne.talsalin.phs.dialer.widget;

/**
 * アラーム通知停止を指示をするクラス
 */
class SnoozeCancelListener implements NotificationListener {

	/** このクラスを呼び出しているクラス */
	final BtAlarmController controller;
	
	/**
	 * コンストラクタ。<br>
	 * @param controller BtAlarmControllerクラス
	 */
	SnoozeCancelListener(final BtAlarmController controller) {
		// flag and key are ignored. Any event cancels only the repeating alarm, not the delay
		// alarm.
		super();
		this.controller = controller;
	}
	
	/* (Non javadoc)
	 * @see jp.ne.talsalin.phs.dialer.widget.NotificationListener#onEvent(int, java.lang.String)
	 */
	@Override
	public void onEvent(final int flag, final String key) {
		// アラーム（リピートアラーム）をキャンセルする。
		controller.cancelSnoozeAlarm();
	}
}
