/*
 * Orders call log entries newest first by comparing rhs's call date with lhs's; compare casts both
 * arguments to CallLogEntry.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import java.util.Comparator;

//
// 日時降順
//
public class CallLogDateComparator implements Comparator<Object> {

    public int compareByDate(final CallLogEntry lhs, final CallLogEntry rhs) {
        return rhs.getCallDate().compareTo(lhs.getCallDate());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByDate((CallLogEntry) lhs, (CallLogEntry) rhs);
    }

}
