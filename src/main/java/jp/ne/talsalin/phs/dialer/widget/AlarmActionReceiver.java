/*
 * Receives the two disconnect actions that BTAlarmReceiver rebroadcasts and drives the
 * BtAlarmController it holds. The repeating-alarm action posts the disconnect check to the UI
 * thread and counts firings in the controller's snoozeCount. The delay action cancels the one-shot
 * delay alarm and runs the controller's disconnect handling. BtAlarmController registers this
 * receiver for both actions.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * 自身を呼び出すためにIntentを受け取るReceiverとしても設定され、
 * アラーム設定を通じて送られるIntentを検知する為の
 * BroadcastReceiverクラス
 */
class AlarmActionReceiver extends BroadcastReceiver {

	/** Bluetooth切断Action（定数） */
	public static final String BT_DISCONNECT_ALARM_ACTION = "jp.ne.talsalin.phs.dialer.widget.BTDisconnectedAlarm";
	
	/** Bluetooth切断ディレイAction（定数） */
	public static final String BT_DISCONNECT_DELAY_ACTION = "jp.ne.talsalin.phs.dialer.widget.BTDisconnectedAlarmDelay";
	
	/** このクラスを呼び出しているクラス */
	final BtAlarmController controller;
	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param controller このクラスを呼び出しているクラス
	 */
	AlarmActionReceiver(final BtAlarmController controller) {
		super();
		this.controller = controller;
	}
	
	/* (Non javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		final String action = intent.getAction();
		
		// A broadcast without an action is ignored.
		if(action != null){
			
			// アラーム通知が切断判定した場合
			if (action.equals(BT_DISCONNECT_ALARM_ACTION)) {
				AppLog.logDebugWithArgs("onReceive", "BTDisconnectedAlarm");
				
				// 通知処理を行う。
				controller.postSnoozeCheck();

				// 通知回数カウントの加算処理
				controller.snoozeCount = controller.snoozeCount + 1;

				// 回数で処理を制御
				if(2 <= controller.snoozeCount) {
					// The count goes from 0 to 1 on the first firing and from 1 to 2 on the
					// second. The limit is reached on the second firing, so the count resets, the
					// plain disconnect notification replaces the snooze one, and the repeating
					// alarm is cancelled.
					controller.snoozeCount = 0;
					// リスナーに切断通知をセット
					StatusBarNotifier.getInstance().setBtDisconnectListener(controller.disconnectListener);
					// ループしているアラームを停止する（カウント上限に達したためもう鳴らない）
					controller.cancelSnoozeAlarm();
				}
			// 切断処理としてディレイ準備を受信時の場合
			} else if(action.equals(BT_DISCONNECT_DELAY_ACTION)) {
				AppLog.logDebugWithArgs("onReceive", "BTDisconnectedAlarmDelay");
				// ディレイ時間後の確認後にディレイについての停止を行う。
				controller.cancelDelayAlarm();
				// 切断処理を行う。
				controller.onDisconnected();
			}
		}
	}
	
}
