/*
 * Probes the device's noise suppressor, echo canceler and automatic gain control one at a time.
 * Each public test builds its own 8 kHz mono 16-bit AudioRecord through createAudioRecord and
 * attaches the effect to that record's audio session. It then logs whether the platform reports
 * the effect as available, tries to create it, switches it on and then off while reading back the
 * state, and releases the effect and the record before returning. The only shared field is the
 * constant log tag, so the tests can be called in any order and repeated.
 */
package com.prilevio.btrouter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

// Checks whether each audio effect can be created and toggled on a recording session.
public class AudioEffectProbe {
  private static final String TAG = "BTComS_Pvp";

  /**
   * Returns null only when IllegalArgumentException is thrown while sizing or constructing the
   * record. A record that was built but did not reach STATE_INITIALIZED is still returned after a
   * debug log, so callers may get an unusable object rather than null.
   */
  private AudioRecord createAudioRecord() {
    AudioRecord audioRecord = null;
    final int RECORDER_SAMPLERATE = 8000;
    final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    final int AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;

    try {
      // The requested buffer is ten times the platform minimum for these settings; for example, a
      // minimum of 640 bytes would request 6400.
      final int minByteSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
          RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

      audioRecord = new AudioRecord(
          AUDIO_SOURCE,
          RECORDER_SAMPLERATE,
          RECORDER_CHANNELS,
          RECORDER_AUDIO_ENCODING,
          minByteSize * 10);

      if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AudioRecord not initialized");
        }
      }
    } catch (IllegalArgumentException iae){
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AudioRecord : invalid parameter");
      }
    }

    return audioRecord;
  }

  /**
   * Returns false when no record or no effect could be created, or when setEnabled throws
   * IllegalStateException. It returns true once both setEnabled calls finish, even if getEnabled
   * showed a mismatch and the log says NG.
   */
  public boolean testNoiseSuppressor() {
    boolean ret = false;
    NoiseSuppressor ns = null;
    AudioRecord ar = null;

    ar = createAudioRecord();
    if (ar == null) {
      if (Log.isLoggable(TAG, Log.DEBUG))
        Log.d(TAG, "could not create AudioRecord");
      return ret;
    }
    // Availability is only logged and creation is attempted either way, so the result depends on
    // create rather than on isAvailable.
    if (NoiseSuppressor.isAvailable()) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "NoiseSuppressor : AVAILABLE");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "NoiseSuppressor : UNAVAILABLE");
      }
    }

    // Creating the effect on the record's session ID ties it to that recording stream. create may
    // return null, and that case is handled below.
    ns = NoiseSuppressor.create(ar.getAudioSessionId());
    if (ns != null) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "NoiseSuppressor : CREATED");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "NoiseSuppressor : NOT CREATED");
      }
    }

    if (ns != null) {
      try {
        ns.setEnabled(true);
        // Reading the state back after each setEnabled shows whether the switch took hold. A
        // mismatch is only logged and does not change the return value.
        if (ns.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "NoiseSuppressor : ENABLING OK");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "NoiseSuppressor : ENABLING NG");
          }
        }
        ns.setEnabled(false);
        if (ns.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "NoiseSuppressor : DISABLING NG");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "NoiseSuppressor : DISABLING OK");
          }
        }
        // Reached only when neither setEnabled call threw.
        ret = true;
      } catch (IllegalStateException e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "NoiseSuppressor : ENABLING FAILED (Illegal State)");
        }
      } finally {
        if (ns != null) {
          ns.release();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "NoiseSuppressor : RELEASED");
        }
        if (ar != null) {
          ar.release();
        }
      }
    } else {
      if (ar != null) {
        ar.release();
      }
    }
    return ret;
  }

  /**
   * Same sequence as testNoiseSuppressor, applied to AcousticEchoCanceler: true only when the
   * canceler was created and toggled on and off without IllegalStateException.
   */
  public boolean testAcousticEchoCanceler() {
    boolean ret = false;
    AcousticEchoCanceler ac = null;
    AudioRecord ar = null;

    ar = createAudioRecord();
    if (ar == null) {
      if (Log.isLoggable(TAG, Log.DEBUG))
        Log.d(TAG, "could not create AudioRecord");
      return ret;
    }

    if (AcousticEchoCanceler.isAvailable()) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AcousticEchoCanceler : AVAILABLE");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AcousticEchoCanceler : UNAVAILABLE");
      }
    }

    ac = AcousticEchoCanceler.create(ar.getAudioSessionId());
    if (ac != null) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AcousticEchoCanceler : CREATED");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AcousticEchoCanceler : NOT CREATED");
      }
    }

    if (ac != null) {
      try {
        ac.setEnabled(true);
        if (ac.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AcousticEchoCanceler : ENABLING OK");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AcousticEchoCanceler : ENABLING NG");
          }
        }
        ac.setEnabled(false);
        if (ac.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AcousticEchoCanceler : DISABLING NG");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AcousticEchoCanceler : DISABLING OK");
          }
        }
        ret = true;
      } catch (IllegalStateException e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AcousticEchoCanceler : ENABLING FAILED (Illegal State)");
        }
      } finally {
        if (ac != null) {
          ac.release();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AcousticEchoCanceler : RELEASED");
        }
        if (ar != null) {
          ar.release();
        }
      }
    } else {
      if (ar != null) {
        ar.release();
      }
    }
    return ret;
  }

  /**
   * Same sequence as testNoiseSuppressor, applied to AutomaticGainControl, with the same return
   * rule and the same release order.
   */
  public boolean testAutomaticGainControl() {
    boolean ret = false;
    AutomaticGainControl ag = null;
    AudioRecord ar = null;

    ar = createAudioRecord();
    if (ar == null) {
      if (Log.isLoggable(TAG, Log.DEBUG))
        Log.d(TAG, "could not create AudioRecord");
      return ret;
    }

    if (AutomaticGainControl.isAvailable()) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AutomaticGainControl : AVAILABLE");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AutomaticGainControl : UNAVAILABLE");
      }
    }

    ag = AutomaticGainControl.create(ar.getAudioSessionId());
    if (ag != null) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AutomaticGainControl : CREATED");
      }
    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "AutomaticGainControl : NOT CREATED");
      }
    }

    if (ag != null) {
      try {
        ag.setEnabled(true);
        if (ag.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AutomaticGainControl : ENABLING OK");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AutomaticGainControl : ENABLING NG");
          }
        }
        ag.setEnabled(false);
        if (ag.getEnabled()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AutomaticGainControl : DISABLING NG");
          }
        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AutomaticGainControl : DISABLING OK");
          }
        }
        ret = true;
      } catch (IllegalStateException e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AutomaticGainControl : ENABLING FAILED (Illegal State)");
        }
      } finally {
        if (ag != null) {
          ag.release();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AutomaticGainControl : RELEASED");
        }
        if (ar != null) {
          ar.release();
        }
      }
    } else {
      if (ar != null) {
        ar.release();
      }
    }
    return ret;
  }
}
