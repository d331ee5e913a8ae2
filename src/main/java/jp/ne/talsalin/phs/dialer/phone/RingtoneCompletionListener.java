/*
 * Listens for completion of the ringtone player that AlertManager.playRingtone registers it on. It
 * logs, stops the player if it still plays, releases it, and nulls the owner's ringtonePlayer
 * field, catching IllegalStateException from a player in a bad state.
 */
package jp.ne.talsalin.phs.dialer.phone;

import android.media.MediaPlayer;

import jp.ne.talsalin.phs.dialer.util.AppLog;

class RingtoneCompletionListener implements MediaPlayer.OnCompletionListener {
	final AlertManager owner;
	 RingtoneCompletionListener(AlertManager owner) {
		// owner は、AlertManagerインスタンス
		this.owner = owner;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		AppLog.logDebug("Ringtone onCompletion.");
		try {
			if (owner.ringtonePlayer != null) {
				if (owner.ringtonePlayer.isPlaying()) {
					owner.ringtonePlayer.stop();
				}
				owner.ringtonePlayer.release();
				owner.ringtonePlayer = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	
}
