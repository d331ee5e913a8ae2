/*
 * Unchecked exception that DateUtil throws when text cannot be parsed.
 */
package jp.ne.talsalin.phs.dialer.util;

@SuppressWarnings("serial")
public class DateParseException extends IllegalArgumentException {
    public DateParseException() {
    }

    public DateParseException(String message) {
        super(message);
    }
}
