/*
 * Looks up the call type stored for a phone number in phone_extra, falling back to the PHS code
 * when the number is empty or has no row.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PhoneExtraDao {
    private static PhoneExtraDao instance = new PhoneExtraDao();

    /** DB */
    private DialerDatabaseHelper helper;

    public static PhoneExtraDao getInstance() {
        return instance;
    }

    public int getCallKind(String number) {
        int callKind = CallType.PHS.getCode();
        // A null or empty number skips the query and gets the PHS code.
        if (number == null || number.length() == 0) {
            return callKind;
        }

        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        // Several contacts can hold the same number; ordering by update_date descending makes the
        // most recently updated row win.
        Cursor result = db.query("phone_extra",
                new String[] { "contact_id",
                        "phone_num",
                        "call_kbn",
                        "update_date" },
                "phone_num=?",
                new String[] { number }, null, null, "update_date DESC");

        // With no matching row, callKind keeps the PHS default.
        if (result.getCount() > 0) {
            result.moveToFirst();
            callKind = result.getInt(result.getColumnIndex("call_kbn"));
        }
        db.close();
        result.close();
        return callKind;
    }
}
