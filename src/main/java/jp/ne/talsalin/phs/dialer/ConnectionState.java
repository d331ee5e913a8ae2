package jp.ne.talsalin.phs.dialer;

/**
 * Connection lifecycle of the router link. ConnectThread keeps polling only in DISCONNECTED and
 * CONNECTING.
 */
public enum ConnectionState {
	/** Bluetooth-Off */
	DISABLED_BT,
	/** No connection */
	DISCONNECTED,
	/** Connection requested, not yet established */
	CONNECTING,
	/** Connected */
	CONNECTED;
}
