/*
 * Formats and parses dates with SimpleDateFormat, building a new formatter on each call so that no
 * formatter instance is shared between threads; patterns use the default locale and time zone.
 */
package jp.ne.talsalin.phs.dialer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String format(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }

    public static String formatDateTime(Date date) {
        // Text that parseDateTime reads back. Milliseconds are dropped.
        return format("yyyy-MM-dd.HH:mm:ss", date);
    }

    public static Date now() {
        return new Date(System.currentTimeMillis());
    }

    public static Date parseDateTime(String value) {
        return parseOrThrow("yyyy-MM-dd.HH:mm:ss", value);
    }

    public static Date parse(String format, String value) {
        return parseOrThrow(format, value);
    }

    /**
     * Wraps the checked ParseException in DateParseException. Because parse starts at the
     * beginning of the text, trailing characters after a match do not cause an error.
     */
    protected static Date parseOrThrow(String format, String value) {
        try {
            return new SimpleDateFormat(format).parse(value);
        } catch (ParseException ex) {
            throw new DateParseException(ex.toString());
        }
    }
}
