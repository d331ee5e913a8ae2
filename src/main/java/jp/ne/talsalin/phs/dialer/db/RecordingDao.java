/*
 * Persists answering-machine recordings in recording_list and maps rows to CallRecord objects.
 * getAll and getUnplayed both go through queryList, which builds one SELECT with an optional raw
 * WHERE fragment and returns rows newest first by recording_date. Each write opens the shared
 * helper's writable database, runs one transaction and closes the database in finally. insert
 * writes the id supplied by the caller instead of letting SQLite assign one. update changes only
 * the protect and play flags.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * 留守録一覧DAO
 *
 */
public class RecordingDao {

    private static RecordingDao instance = new RecordingDao();

    /** DB */
    private DialerDatabaseHelper helper;

    RecordingDao() {
    }

    public static RecordingDao getInstance() {
        return instance;
    }

    /**
     * where is appended verbatim after WHERE, so callers pass a complete SQL condition; null
     * selects every row.
     */
    List queryList(String where) {
        List list = new ArrayList();
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("id");
            sql.append(",");
            sql.append("recording_file_path");
            sql.append(",");
            sql.append("tel_no");
            sql.append(",");
            sql.append("recording_date");
            sql.append(",");
            sql.append("protect_flg");
            sql.append(",");
            sql.append("play_flg");
            sql.append(",");
            sql.append("un_notify_reason");
            sql.append(",");
            sql.append("update_date");
            sql.append(" FROM ");
            sql.append("recording_list");

            if (where != null) {
                sql.append(" WHERE ");
                sql.append(where);
            }

            sql.append(" order by ");
            sql.append("recording_date");
            sql.append(" desc");
            sql.append(";");
            Cursor cursor = db.rawQuery(sql.toString(), null);
            // On an empty result, getCount is 0, so the loop never reads the cursor.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // Columns 0 to 6 map in SELECT order to id, path, number, date, protect flag, play
                // flag and reason; update_date at index 7 is not passed on.
                list
                        .add(new CallRecord(cursor.getInt(0), cursor
                                .getString(1), cursor.getString(2), cursor
                                .getString(3), cursor.getInt(4), cursor
                                .getInt(5), cursor.getInt(6)));
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        } finally {
            db.close();
        }
    }

    /**
     * すべてを参照します。
     *
     * @return すべて参照した場合、{@link CallRecord}のリスト
     */
    public List getAll() {
        return queryList(null);
    }

    /**
     * IDで、１個のRecordingDataを参照します。
     * @param id
     * @return IDに該当する行データ
     * @throws DatabaseException 該当する行がない場合
     */
    public CallRecord getById(int id) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // select * follows the table's column order, whose first seven columns match the
            // queryList SELECT, so the same CallRecord mapping applies.
            Cursor cursor = db.rawQuery("select * from recording_list"
                    + " where id = " + id + ";",
                    null);
            // A missing id raises DatabaseException with the id as its result, e.g. 42 gives "The
            // error occurred in reading. result=42".
            if (cursor.getCount() == 0) {
                cursor.close();
                throw new DatabaseException(
                        "The error occurred in reading.", id);
            }

            cursor.moveToFirst();
            CallRecord result = new CallRecord(cursor.getInt(0), cursor
                    .getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
            cursor.close();
            return result;
        } finally {
            db.close();
        }
    }

    /**
     * 未再生のリストを参照します。
     * @return 未再生の行のリスト({@link CallRecord})
     */
    public List getUnplayed() {
        // An unplayed recording has play_flg equal to 0; the condition built is "play_flg = 0".
        StringBuffer where = new StringBuffer();
        where.append("play_flg");
        where.append(" = ");
        where.append(String.valueOf(0));
        return queryList(where.toString());
    }

    public void insert(CallRecord rd) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // The caller's id is written explicitly, so an id that already exists makes insert
            // return -1 and the method throws.
            values.put("id", rd.getId());
            values.put("recording_file_path", rd
                    .getFilePath());
            values.put("tel_no", rd.getTelNo());
            values.put("recording_date", rd.getDate());
            values.put("protect_flg", rd
                    .getProtectFlag());
            values.put("play_flg", rd
                    .getPlayFlag());
            values.put("un_notify_reason", rd
                    .getUnNotifyReason());
            values.put("update_date", DateUtil.format(
                    "yyyy-MM-dd.HH:mm:ss", DateUtil.now()));
            AppLog.logDebug("insert data in recording_list"
                    + ":" + rd.toString());
            long result = db
                    .insert("recording_list", null, values);
            if (result == -1) {
                // Ending without marking success rolls the transaction back before throwing.
                db.endTransaction();
                throw new DatabaseException(
                        "The error occurred in insertion.[" + rd.toString()
                                + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    public void update(CallRecord rd) {
        helper = DialerDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Only the two flags and the timestamp change; path, number and recording date stay as
            // stored.
            values.put("protect_flg", rd.getProtectFlag());
            values.put("play_flg", rd.getPlayFlag());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));

            StringBuffer where = new StringBuffer();
            where.append("id");
            where.append(" = ?");

            AppLog.logDebug("update data in recording_list:"
                    + rd.toString());
            // Matches by bound id; an id with no row updates 0 rows and is not treated as an
            // error.
            int result = db.update("recording_list", values,
                    where.toString(), new String[] { Integer.toString(rd
                            .getId()) });
            if (result == -1) {
                throw new DatabaseException(
                        "The error occurred in updating.[" + rd.toString()
                                + "]", result);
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
            int result = db.delete("recording_list",
                    "id = " + id, null);
            if (result == -1) {
                throw new DatabaseException(
                        "The error occurred in delete.[" + id + "]", result);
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
            // All ids are deleted in one transaction; each element's string form is compared with
            // id.
            for (int i = 0; i < ids.size(); i++) {
                int result = db.delete("recording_list",
                        "id = " + ids.get(i), null);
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
