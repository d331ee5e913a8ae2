package jp.ne.talsalin.phs.dialer.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;
import java.util.List;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * This class manages the ringtone, the alarm, the vibration etc..
 */
public class AlertManager {
    /**
     * The string resource id doubles as the notification id, so startLed and stopLed post and
     * cancel the same notification.
     */
    private static int notificationId = R.string.app_name;
    /**
     * Created eagerly; init must be called with a context before any method that uses context or
     * toneGenerator.
     */
    private static AlertManager sharedInstance = new AlertManager();
    private Context context = null;

    // Services
    NotificationManager notificationManager = null;
    Vibrator vibrator = null;
    ToneGenerator toneGenerator = null;
    MediaPlayer alarmPlayer = null;
    MediaPlayer ringtonePlayer;

	public static AlertManager getInstance() {
		return sharedInstance;
	}
	
	AlertManager() {
		// nop
	}
	
	/**
	 * Initializes the alert manager.
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		
		// initialize TonGenerator
		if (toneGenerator == null) {
			// Built only on the first init and kept on later calls, at volume 80 of 100 on the
			// music stream.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
					80);
		}
	}
	
	/** 
	 * Stops all alerts.
	 */
	public void stopAll() {
		stopRingtone();
		stopVibration();
		stopLed();
	}
	
	/**
	 * Vibration is allowed in vibrate, normal and unrecognised ringer modes, but never in silent
	 * mode or while airplane mode is on.
	 */
	private boolean shouldVibrate() {
		boolean result = false;
		switch (BluetoothStateManager.getInstance().getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			result = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			result = true;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			result = true;
			break;
		default:
			result = true;
		}
		if (BluetoothStateManager.getInstance().isAirplaneModeOn()) {
			// no vibration in airplane mode
			result = false;
		}
		
		return result;
		
	}
	
	/**
	 * Sound is allowed only in normal or unrecognised ringer modes; silent, vibrate and airplane
	 * mode all suppress it.
	 */
	private boolean shouldPlaySound() {
		boolean result = false;
		switch (BluetoothStateManager.getInstance().getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			result = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			result = false;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			result = true;
			break;
		default:
			result = true;
		}
		if (BluetoothStateManager.getInstance().isAirplaneModeOn()) {
			// no sound in airplane mode
			result = false;
		}
		return result;
	}
	
	/**
	 * Plays the ringtone.
	 * @param ringtoneUri
	 */
	public void playRingtone(String ringtoneUri) {
		// A null uri plays nothing. Each call builds a new player and replaces whatever
		// ringtonePlayer held.
		if (shouldPlaySound() && ringtoneUri != null) {
			try {
				// start ringtone
				ringtonePlayer = new MediaPlayer();
				ringtonePlayer.setDataSource(context, Uri.parse(ringtoneUri));
				// With looping on, the ringtone keeps sounding until stopRingtone is called.
				ringtonePlayer.setLooping(true);
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				// prepare is synchronous and has to finish before seekTo and start are legal.
				ringtonePlayer.prepare();
				ringtonePlayer.seekTo(0);
				AppLog.logDebug("Ringtone start.");
				ringtonePlayer.start();
				ringtonePlayer.setOnCompletionListener(new RingtoneCompletionListener(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable ringtone leaves a player that never plays; it is released here.
				ringtonePlayer.release();
				ringtonePlayer = null;
			}
		}
	}
	/**
	 * Stops the ringtone.
	 */
	private void stopRingtone() {
		AppLog.logDebug("Ringtone stop.");
		try {
			if (ringtonePlayer != null) {
				if (ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();
					ringtonePlayer.release();
					ringtonePlayer = null;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Plays the alarm with the sound of the resource specified as a parameter.
	 * @param resourceId
	 */
	public void playAlarm(int resourceId) {
		if (shouldPlaySound()) {
			AppLog.logDebug("Alarm start.");
			// An alarm still playing is stopped and released before its player is replaced.
			stopAlarm();
			// create returns an already prepared player, so no prepare call is needed here.
			alarmPlayer = MediaPlayer.create(context, resourceId);
			// Plays once; AlarmCompletionListener then releases and clears alarmPlayer.
			alarmPlayer.setLooping(false);
			alarmPlayer.seekTo(0);
			alarmPlayer.start();
			alarmPlayer.setOnCompletionListener(new AlarmCompletionListener(this));
		}
	}
	/**
	 * Stops the alarm.
	 */
	public void stopAlarm() {
		AppLog.logDebug("stopAlarm.");
		try {
			if (alarmPlayer != null) {
				if (alarmPlayer.isPlaying()) {
					alarmPlayer.stop();
					alarmPlayer.release();
					alarmPlayer = null;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays the dtmf tone of the tone type specified as a parameter.
	 * @param toneType
	 */
	public void playDtmfTone(int toneType) {
		// Needs both the dialpad sound setting and a ringer mode that allows sound.
		if (DialerSettings.getInstance().isDialpadSoundEnabled() &&
				shouldPlaySound()) {
			
			toneGenerator.startTone(toneType);
		}
	}
	/**
	 * Stops the dtmf tone.
	 */
	public void stopDtmfTone() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
		}
	}
	
	/**
	 * Plays the vibration program specified as a parameter.
	 * @param pattern
	 */
	public void vibrate(String pattern, boolean loop) {
		// pattern is comma-separated milliseconds, alternating delay and vibrate, e.g. "0,40"
		// vibrates 40 ms at once. It must not be null, and entries are not trimmed, so "0, 40"
		// fails to parse.
		if (shouldVibrate()) {
	        try {
	            AppLog.logDebug("Vibration start.");
	            
	            // exchange to one of the numerical values
		        String[] strPattern = pattern.split(",");
		        long[] numberOfPattern = new long[strPattern.length];
	        	for (int i = 0; i < strPattern.length; i++) {
	        		numberOfPattern[i] = Long.parseLong(strPattern[i]);
	        	}

	        	// vibration start
	        	vibrator = (Vibrator) context.
	    				getSystemService(Context.VIBRATOR_SERVICE);
	    		// Repeat index 0 restarts from the first entry until stopVibration; -1 plays the
	    		// pattern once.
	    		if (loop) {
	    			// vibration loop
	    			vibrator.vibrate(numberOfPattern, 0);
	    		} else {
	    			// vibration 1 pass
	    			vibrator.vibrate(numberOfPattern, -1);
	    		}
	        } catch (NumberFormatException e) {
	            // A bad entry aborts before the vibrator is touched.
	            AppLog.logException("The pattern conversion of vibration went wrong.", e);
	            ErrorHandler.showErrorToast(context, e);
	        }
		}
	}
	/**
	 * Stops the vibration.
	 */
	public void stopVibration() {
		if (vibrator != null) {
			AppLog.logDebug("Vibration stopped.");
			vibrator.cancel();
		}
	}

	/**
	 * Plays the led with the program specified as a parameter.
	 */
	public void startLed() {
		// The resource holds "on,off" durations in ms and only the first two are used, e.g. "500,
		// 2000" is 500 ms on and 2000 ms off. Spaces are trimmed. Fewer than two entries or a bad
		// number is only logged.
		try {
        	// exchange to one of the numerical values
	        String[] strPattern = context.
	        		getString(R.string.led_light_time_incomming).split(",");
	        int[] numberOfPattern = new int[strPattern.length];
        	for (int i = 0; i < strPattern.length; i++) {
        		numberOfPattern[i] = Integer.parseInt(strPattern[i].trim());
        	}
        	int color = context.getResources().
        			getColor(R.color.led_light_color_incomming);
	        
			// Start Led
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setLights(color, numberOfPattern[0],
					numberOfPattern[1]);
			Notification notification = builder.getNotification();
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
            AppLog.logWarning("The pattern conversion of led went wrong.");
        }
	}
	/**
	 * Stops the led.
	 */
	public void stopLed() {
		// notificationManager is set only by startLed, so this does nothing before the first
		// startLed.
		if (notificationManager != null) {
			AppLog.logDebug("LED stopped.");
			notificationManager.cancel(notificationId);
		}
	}
	
	/**
	 * Gets the ringtone uri of the incoming call.
	 * @return
	 */
	public String getRingtoneUri(ContactInfo contact) {
		// Ringtone priority:
		//       Priority 1 : The Ringtone setting for each contact
		//       Priority 2 : The Ringtone setting for the group
		//       Priority 3 :	The Ringtone setting for terminal
		String ringtoneUri = null;
		
		// checks ringtone setting for each contact
		if (contact != null) {
			String sRingtone = contact.getRingtone();
			// An empty contact ringtone counts as unset.
			if (sRingtone != null && !"".equals(sRingtone)) {
				return sRingtone;
			}
			
			// checks ringtone setting for the group
			List<String> groupIds = ContactManager.getInstance().
					getContactGroupIds(contact.getContactId());
			// The first group, in the order getGroupMemberIds returns, that has a non-null
			// ringtone wins.
			for (String groupId : groupIds) {
				ringtoneUri = ContactManager.getInstance().getGroupRingtone(groupId);
				if (ringtoneUri != null) {
					return ringtoneUri;
				}
			}
		}

		// Falls back to the system default ringtone. Returns null when there is none or it cannot
		// be loaded.
		Uri uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Ringtone r = RingtoneManager.getRingtone(context, uriRingtone);
		
		// checks ringtone setting of terminal
		if (uriRingtone != null && r != null) {
			ringtoneUri = uriRingtone.toString();
		}
		
		// use default setting
		return ringtoneUri;
	}
	
	/**
	 *  Returns whether vibration at a tap of dial pad is enabled.
	 */
	public boolean isDialpadVibrationEnabled() {
		if (!shouldVibrate()) {
			return false;
		}
		
		return DialerSettings.getInstance().isDialpadVibrationEnabled();
	}
	
	/**
	 *  Performs vibration at a tab of dial pad
	 */
	public void vibrateForDialpad() {
		if (isDialpadVibrationEnabled()) {
			this.vibrate(context.getString(R.string.vibration_pattern_dialpad), false);
		}
	}

}
