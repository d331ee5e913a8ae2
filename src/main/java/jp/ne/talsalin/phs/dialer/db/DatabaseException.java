/*
 * Unchecked exception the DAOs throw when a database step fails; the numeric result is appended to
 * the message, e.g. ("x", -1) gives "x result=-1".
 */
package jp.ne.talsalin.phs.dialer.db;

public class DatabaseException extends RuntimeException{

    public DatabaseException(String msg, int sqlResult) {
        super(msg + " result=" + sqlResult);
    }

    public DatabaseException(String msg, long sqlResult) {
        super(msg + " result=" + sqlResult);
    }

}
