/*
 * Plain holder for one device model's audio parameters, filled by DialerSettings.getAudioGain from
 * a resource entry; toString packs every field into one array string for debug logging.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.Arrays;

public class AudioGainSetting {
	public String modelPattern;
	public int gainLevel;
	public float[] micGains;
	public float[] speakerGains;
	public float[] sidetoneGains;
	public boolean micGainEnabled;
	public boolean speakerGainEnabled;
	public boolean echoCancelEnabled;
	public boolean noiseSuppressEnabled;
	
	/**
	 * Each gain array holds exactly two values, matching the two tokens getAudioGain reads for
	 * each array.
	 */
	public AudioGainSetting() {
		micGains = new float[2];
		speakerGains = new float[2];
		sidetoneGains = new float[2];
	}
	//---情報整理用---
	@Override
	public String toString() {
		return Arrays.toString(new String[] {
				modelPattern,
				Integer.toString(gainLevel),
				Boolean.toString(micGainEnabled),
				Boolean.toString(speakerGainEnabled),
				Boolean.toString(echoCancelEnabled),
				Boolean.toString(noiseSuppressEnabled),
				Arrays.toString(micGains),
				Arrays.toString(speakerGains),
				Arrays.toString(sidetoneGains)
		});
	}

}
