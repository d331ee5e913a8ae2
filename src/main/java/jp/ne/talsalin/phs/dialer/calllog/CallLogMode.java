/*
 * Three call log modes, MAIN, VIEW and PICK, with no fields or behaviour of their own.
 */
package jp.ne.talsalin.phs.dialer.calllog;

public enum CallLogMode {
    MAIN,
    VIEW,
    PICK,
}
