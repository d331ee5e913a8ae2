/*
 * Keeps the rejected incoming numbers in incomming_reject_list and maps rows to RejectData
 * objects. The number travels in RejectData's message field and the row id in its code field. As
 * in the other DAOs, each method opens the shared helper's database and closes it in finally, and
 * writes run inside a transaction. getAll applies no ORDER BY, so the row order is whatever SQLite
 * returns.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.phone.RejectData;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * 拒否リスト一覧
 *
 */
public class RejectListDao {

    private static RejectListDao instance = new RejectListDao();

    /** DB */
    private DialerDatabaseHelper helper;

    RejectListDao() {
    }

    public static RejectListDao getInstance() {
        return instance;
    }

    public List getAll() {
        List list = new ArrayList();
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("id");
            sql.append(",");
            sql.append("reject_no");
            sql.append(",");
            sql.append("update_date");
            sql.append(" FROM ");
            sql.append("incomming_reject_list");
            sql.append(";");
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // The row id becomes the RejectData code and reject_no its message; update_date is
                // selected but not passed on.
                list.add(new RejectData(cursor.getInt(0), cursor.getString(1)));
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        } finally {
            db.close();
        }
    }

    /**
     * Insertを行う
     *
     * @param data
     */
    public void insert(RejectData data) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Only the number and timestamp are written; AUTOINCREMENT assigns the id, and the new
            // id is not copied back into data.
            values.put("reject_no", data.getMessage());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));
            AppLog.logDebug("insert data in incomming_reject_list:"
                    + data.toString());
            // insert returns the new row id, or -1 if the row could not be written.
            long result = db.insert("incomming_reject_list", null, values);

            if (result == -1) {
                // Ending without marking success rolls the transaction back before throwing.
                db.endTransaction();
                throw new DatabaseException(
                        "The error occurred in insertion.[" + data.toString()
                                + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    /**
     * Updateを行う
     *
     * @param data RejectData
     */
    public void update(RejectData data) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("reject_no", data.getMessage());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));
            StringBuffer sqlWhere = new StringBuffer();
            sqlWhere.append("id");
            sqlWhere.append(" = ?");
            AppLog.logDebug("update data in incomming_reject_list:"
                    + data.toString());
            // The row is found by getCode, so data must carry the id it was read with; with no
            // match, 0 rows are updated and no error is raised.
            int result = db.update("incomming_reject_list", values, sqlWhere
                    .toString(), new String[] { Integer.toString(data.getCode())});
            if (result == -1) {
                throw new DatabaseException(
                        "The error occurred in delete.[" + data.toString()
                                + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    public void deleteByIds(List ids) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Every listed id is deleted in one transaction; each element's string form is
            // compared with id, e.g. 3 gives "id = 3".
            for (int i = 0; i < ids.size(); i++) {
                int result = db.delete("incomming_reject_list", "id"
                        + " = " + ids.get(i), null);
                if (result == -1) {
                    db.close();
                    throw new DatabaseException(
                            "The error occurred in delete.[" + ids.get(i) + "]",
                            result);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

}
