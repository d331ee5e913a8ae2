/*
 * Receives the alarm PendingIntents that BtAlarmController schedules. For either disconnect
 * action, it sends a new broadcast carrying only that action, so the AlarmActionReceiver
 * registered by the controller can handle it. It then holds a wake lock while that handling runs.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * BroadcastReceiverクラス
 *
 * アラームから送られるIntentのActionを判定した後、
 * 同じActionのIntentをブロードキャストする。
 * ブロードキャストしたIntentはAlarmActionReceiverクラスが判定する
 */
public class BTAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * コンストラクタ。<br>
	 * 
	 */
	public BTAlarmReceiver() {
		super();
	}
	
	/* (Non javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if(action != null ){
			AppLog.logDebugWithArgs("BTR", "BTAlarmReceiver: " + action);
			
			//Wake Lockを取得する
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// The flags turn the screen on when the lock is acquired, and ON_AFTER_RELEASE keeps
			// it on briefly after the lock is released. The lock is created for any non-null
			// action but is only acquired for the two known actions.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE,
					"BTPhsDialer");
			if(action.equals(AlarmActionReceiver.BT_DISCONNECT_ALARM_ACTION)){
				// BTDisconnectedAlarmインテントをブロードキャストする。
				final Intent broadcastIntent = new Intent(AlarmActionReceiver.BT_DISCONNECT_ALARM_ACTION);
				context.sendBroadcast(broadcastIntent);
				// The 20000 ms timeout makes the lock release itself after 20 seconds without an
				// explicit release call.
				wakeLock.acquire(20000);

			} else if (action.equals(AlarmActionReceiver.BT_DISCONNECT_DELAY_ACTION)) {
				// BTDisconnectedAlarmDelayインテントをブロードキャストし、20秒間Wake Lockを保持する。
				final Intent broadcastIntent = new Intent(AlarmActionReceiver.BT_DISCONNECT_DELAY_ACTION);
				context.sendBroadcast(broadcastIntent);
				wakeLock.acquire(20000);
			}
		}
	}

}
