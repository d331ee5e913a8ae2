/*
 * Each router event is its own callback with no return value, so an implementer reacts only
 * through side effects. Only onDisconnect carries data: a reason code and a progress-indicator
 * flag. Adding an event means changing every implementer of this interface.
 */
package jp.ne.talsalin.phs.dialer.phone;

/**
 * Receives the call events that CallController relays from the router. FlowManager implements it
 * and hands each event to the current Flow.
 */
public interface CallEventListener {
	/** The origination request was accepted. */
	void onCreate();

	/** The router asks to release the call. */
	void onDisconnect(short reason, boolean progInd);

	/** The voice path was opened or closed. */
	void onVoicePathChanged(boolean open);

	/** The called party is alerting (ringback). */
	void onAlerting();

	/** The call is connected. */
	void onConnected();

	void onPause();

	/** Progress with an in-band voice path. */
	void onProgress();

	/** The Bluetooth link to the router was lost. */
	void onDestroy();

	/** The voicemail greeting has finished. */
	void onGreetingFinished();

	/** The Bluetooth SCO audio state changed. */
	void onScoAudioChanged();

	/** The Bluetooth adapter connection state changed. */
	void onConnectionChanged();
}
