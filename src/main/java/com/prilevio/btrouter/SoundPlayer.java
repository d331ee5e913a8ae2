/*
 * Plays one sound resource through SoundPool on the voice-call or alarm stream, shared through a
 * single eager instance. init must supply the Context first, because loadSound needs it for the
 * load and checks the AudioManager it fetches. loadSound builds a fresh pool, registers a
 * completion listener and starts the load; the listener starts playback. stopSound stops the
 * stream, releases the pool and nulls it so a late completion does nothing.
 */
package com.prilevio.btrouter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;

public class SoundPlayer {
	private static SoundPlayer instance = new SoundPlayer();

	/**
	 * soundId comes from load and is read by the listener; streamId comes from play and is what
	 * stopSound stops.
	 */
	int soundId;
	int streamId;

	boolean looping;

	public SoundPool soundPool = null;
	public ArrayList playlist = null;

	private AudioManager audioManager = null;
	private Context context = null;

	public static SoundPlayer getInstance() {
		return instance;
	}

	/**
	 * Loads a sound and plays it once loading has completed
	 * 
	 * @param resourceId
	 *            the resource ID of the sound
	 * @param loop
	 *            should loop?
	 * @param alarm
	 *            play on the alarm stream instead of the voice call stream
	 */
	public void loadSound(final int resourceId, boolean loop, boolean alarm) {
		int stream = AudioManager.STREAM_VOICE_CALL;
		if (alarm)
		  stream = AudioManager.STREAM_ALARM;
		// A new pool allowing one simultaneous stream is created on every call.
		soundPool = new SoundPool(1, stream, 0);
		if (soundPool == null && Log.isLoggable("BTComS_Pvp", Log.ERROR))
			Log.e("BTComS_Pvp", "initialize mSoundPool = null");
		
		// Without a prior init, audioManager is null and nothing is loaded or played.
		if (audioManager == null ) {
			if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
				Log.e("BTComS_Pvp", "playSound mAudioManger = null");
		} else {
			if (soundPool == null ) {
				if (Log.isLoggable("BTComS_Pvp", Log.ERROR))
					Log.e("BTComS_Pvp", "playSound mSoundPool = null");
			} else {
				looping = loop;

				// The listener is attached before load so completion cannot be missed; it plays
				// the field soundId, not sampleId, and skips playback if stopSound has already
				// nulled the pool.
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool sPool, int sampleId,
							int status) {
						if (soundPool != null ) {
							// Loop count -1 repeats until stopped, 0 plays once; full volume on
							// both channels, priority 1, normal rate.
							streamId = soundPool.play(soundId, 1f, 1f, 1,  looping ? -1 : 0, 1);
							
							if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
								Log.v("BTComS_Pvp", "play = " + soundId);
						} else {
							if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
								Log.v("BTComS_Pvp", "play discarded");
						}
					}
				});
		
				soundId = soundPool.load(context, resourceId, 1);
			}
		}
	}
	
	public void init(Context c, BTCom b, int pvp)
	{
		context = c;
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null && Log.isLoggable("BTComS_Pvp", Log.ERROR))
				Log.e("BTComS_Pvp", "initialize mAudioManager = null");
	}

	public void stopSound() {

		if (soundPool == null) {
			if (Log.isLoggable("BTComS_Pvp", Log.VERBOSE))
				Log.v("BTComS_Pvp", "stopSound mSoundPool = null");
		} else {
			soundPool.stop(streamId);
			soundPool.release();
			soundPool = null;
		}
	}

}
