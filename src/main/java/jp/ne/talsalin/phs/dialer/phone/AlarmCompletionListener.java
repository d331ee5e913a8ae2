/*
 * Releases the alarm player that AlertManager.playAlarm registers this listener on once playback
 * completes, stopping it first if still playing, and nulls the shared field so a later stopAlarm
 * finds no player.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.media.MediaPlayer;

class AlarmCompletionListener implements MediaPlayer.OnCompletionListener {
	final AlertManager owner;
	 AlarmCompletionListener(AlertManager owner) {
		// owner は、AlertManagerインスタンス
		this.owner = owner;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			if (owner.alarmPlayer != null) {
				if (owner.alarmPlayer.isPlaying()) {
					owner.alarmPlayer.stop();
				}
				owner.alarmPlayer.release();
				owner.alarmPlayer = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
