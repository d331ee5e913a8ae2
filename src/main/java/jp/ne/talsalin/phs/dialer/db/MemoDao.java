/*
 * Reads and writes call memo entries in memo_list as CallMemoItem objects. Each method fetches the
 * shared helper, opens the database and closes it in finally. Writes run inside a transaction.
 * insert stores the generated row id back into the item, and update changes only the protect flag.
 * getAll returns every memo, ordered newest first by memo_date.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.phone.CallMemoItem;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * メモ一覧DAO
 *
 */
public class MemoDao {

    private static MemoDao instance = new MemoDao();

    /** DB */
    private DialerDatabaseHelper helper;

    MemoDao() {
    }

    public static MemoDao getInstance() {
        return instance;
    }

    public List getAll() {
        List list = new ArrayList();
        // The helper field is reset from the shared instance on every call and serves only as a
        // local handle.
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("id");
            sql.append(",");
            sql.append("memo_file_path");
            sql.append(",");
            sql.append("tel_no");
            sql.append(",");
            sql.append("memo_date");
            sql.append(",");
            sql.append("protect_flg");
            sql.append(",");
            sql.append("un_notify_reason");
            sql.append(",");
            sql.append("update_date");
            sql.append(" FROM ");
            sql.append("memo_list");
            // memo_date is TEXT, so the descending order is string order; newest-first holds only
            // while dates are written in a format that sorts lexically.
            sql.append(" order by ");
            sql.append("memo_date");
            sql.append(" desc");
            sql.append(";");
            Cursor cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            // On an empty result, getCount is 0, so the loop never reads the cursor.
            for (int i = 0; i < cursor.getCount(); i++) {
                // Columns map in SELECT order: id, path, number, date, protect flag, reason. The
                // selected update_date at index 6 is not passed on.
                list.add(new CallMemoItem(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor
                                .getInt(5)));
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
     * @param item
     */
    public void insert(CallMemoItem item) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("memo_file_path", item.getFilePath());
            values.put("tel_no", item.getTelNo());
            values.put("memo_date", item.getDate());
            values.put("protect_flg", item.getProtectFlag());
            values.put("un_notify_reason",
                    item.getUnNotifyReason());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));
            AppLog.logDebug("insert data in memo_list:"
                    + item.toString());
            // insert returns the new AUTOINCREMENT row id, or -1 if the row could not be written.
            long result = db.insert("memo_list", null, values);
            // The id is written back before the failure check, so a failed insert leaves the
            // item's id at -1.
            item.setId((int)result);

            if (result == -1) {
                // Ending the transaction without marking it successful rolls it back before the
                // exception is thrown.
                db.endTransaction();
                throw new DatabaseException("The error occurred in insertion.[" + item.toString() + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    public void update(CallMemoItem item) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Only protect_flg and update_date change; path, number and memo date stay as stored.
            values.put("protect_flg", item.getProtectFlag());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));
            StringBuffer sqlWhere = new StringBuffer();
            sqlWhere.append("id");
            sqlWhere.append(" = ?");
            AppLog.logDebug("update data in memo_list:"
                    + item.toString());
            // Matches the row by id as a bound argument; an id with no row updates 0 rows and is
            // not treated as an error.
            int result = db.update("memo_list", values, sqlWhere
                    .toString(),
                    new String[] { Integer.toString(item.getId()) });
            if (result == -1) {
                throw new DatabaseException("The error occurred in updating.[" + item.toString() + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    public void deleteById(int id) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // The int id is concatenated into the where clause, e.g. 7 gives "id = 7".
            int result = db.delete("memo_list", "id"
                    + " = " + id, null);
            if (result == -1) {
                throw new DatabaseException("The error occurred in delete.[" + id + "]", result);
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
            // All ids are deleted in one transaction; each element's string form becomes the
            // compared value, e.g. Integer 5 gives "id = 5".
            for (int i = 0; i < ids.size(); i++) {
                int result = db.delete("memo_list", "id"
                        + " = " + ids.get(i), null);
                if (result == -1) {
                    db.close();
                    throw new DatabaseException("The error occurred in delete.[" + ids.get(i) + "]", result);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }
}
