/*
 * Lists the two call kinds, each with a fixed integer code; PhoneExtraDao uses these codes as
 * call_kbn values.
 */
package jp.ne.talsalin.phs.dialer.db;

/**
 * コール種類
 *
 *
 */
public enum CallType {
    PHS(0), THREE_G(1);

    private final int code;

    private CallType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
