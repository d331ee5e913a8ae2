/*
 * Stores per-group extras, a ringtone name and a sort priority, in group_extra and merges them
 * back into in-memory GroupData lists. The ringtone travels in GroupData's subtitle field. Each
 * write opens the shared helper's writable database, runs one transaction and closes the database
 * in finally. saveAll rewrites every row with a priority equal to its list position; save changes
 * the ringtone but keeps any existing priority. loadInto copies the stored ringtone and priority
 * back onto matching GroupData objects.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;

import jp.ne.talsalin.phs.dialer.contacts.GroupData;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

/**
 * グループ種別テーブル.
 *
 */
public class GroupExtraDao {

    /** インスタンス */
    private static GroupExtraDao instance = new GroupExtraDao();

    /** consutructor */
    GroupExtraDao() {
    }

    /**
     * {@link GroupExtraDao}のインスタンスを返します。
     * @return {@link GroupExtraDao}
     */
    public static GroupExtraDao getInstance() {
        return instance;
    }

    /**
     * グループデータに見付ける
     * @param list グループのリスト
     * @param id グループID
     * @return 見つかった場合、{@link GroupData}、見つからない場合null。
     */
    GroupData findByGroupId(List list, String id) {
        // Linear scan that returns the first element whose id equals the given id, or null; every
        // element must be a GroupData with a non-null id, or a cast or null-pointer exception is
        // thrown.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            GroupData data = (GroupData) iterator.next();
            if (data.getId().equals(id)) {
                return data;
            }
        }
        return null;
    }

    /**
     * テーブルから該当のレコードを削除します。
     * @param groupId グループID
     */
    public void delete(String groupId) {
        AppLog.logDebugWithArgs("called.", groupId);
        // Each call opens and closes the database itself, so no connection is held between calls.
        SQLiteDatabase db = DialerDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            String where = "group_id=?";
            String[] args = new String[] { groupId };
            // Deleting a group that has no row returns 0, which is not treated as an error.
            int result = db.delete("group_extra", where, args);
            if (result == -1) {
                db.close();
                throw new DatabaseException("The error occurred in delete.[" + groupId + "]", result);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            AppLog.logDebugWithArgs("result : ", result);
        } finally {
            db.close();
        }
    }

    /**
     * Changes only the ringtone and timestamp of an existing row; if no row has this group id,
     * update affects 0 rows and nothing is created.
     */
    public void updateRingtone(String groupId, String ringtoneName) {
        AppLog.logDebugWithArgs("called.", groupId, ringtoneName);

        SQLiteDatabase db = DialerDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("custom_ringtone", ringtoneName);
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil
                            .now()));

            String where = "group_id=?";
            String[] args = new String[] { groupId };
            long result = db.update("group_extra", values, where, args);
            db.setTransactionSuccessful();
            db.endTransaction();
            AppLog.logDebugWithArgs("result : ", result);
        } finally {
            db.close();
        }
    }

    /**
     * グループのリストを一括保存します。
     * 既存値は上書きされます。
     * @param groups {@link GroupData}のリスト
     */
    public void saveAll(List groups) {
        AppLog.logDebugWithArgs("called.", groups);

        SQLiteDatabase db = DialerDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            // Priority is the list index, so the first group gets 0 and the second gets 1;
            // loadInto later hands these values back as sort orders.
            for (int i = 0; i < groups.size(); i++) {
                GroupData group = (GroupData) groups.get(i);
                ContentValues values = new ContentValues();
                values.put("group_id", group.getId());
                values.put("custom_ringtone", group
                        .getSubtitle());
                values.put("priority", Integer
                        .valueOf(i));
                values.put("update_date",
                        DateUtil.format("yyyy-MM-dd.HH:mm:ss",
                                DateUtil.now()));

                // replace removes any row with the same group_id primary key and inserts a fresh
                // one, so every column of the old row is overwritten.
                long result = db.replace("group_extra", null, values);
                AppLog.logVerboseWithArgs("result : ", new Object[] { result });
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    /**
     * グループを保存します。
     * @param group {@link GroupData}
     */
    public void save(GroupData group) {
        AppLog.logDebugWithArgs("called.", group);

        SQLiteDatabase db = DialerDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("group_id", group.getId());
            values.put("custom_ringtone", group
                    .getSubtitle());
            values.put("update_date",
                    DateUtil.format("yyyy-MM-dd.HH:mm:ss",
                            DateUtil.now()));

            // An existing row is updated, so its priority is kept; a group with no row yet is
            // inserted.
            long result = db.update("group_extra", values, "group_id=?", new String[] { group.getId() });
            // A result of 0 means no row exists yet; the inserted row has a NULL priority, which
            // loadInto turns into Integer.MAX_VALUE so the group sorts last.
            if (result == 0) {
                result = db.insert("group_extra", null, values);
            }
            AppLog.logVerboseWithArgs("result : ", new Object[] { result });
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }

    }

    /**
     * グループのリストに、DBの中のデータをセットします。
     * @param list GroupDataのリスト
     */
    public void loadInto(List list) {
        AppLog.logDebug("called.");
        SQLiteDatabase db = DialerDatabaseHelper.getInstance().getReadableDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("group_id");
            sql.append(", ");
            sql.append("custom_ringtone");
            sql.append(", ");
            sql.append("priority");
            sql.append(" FROM ");
            sql.append("group_extra");
            Cursor c = db.rawQuery(sql.toString(), null);
            // With an empty table, every GroupData in the list is left unchanged.
            if (c.moveToFirst()) {
                do {
                    // Rows for groups that are not in the list are skipped; groups with no row
                    // keep their current subtitle and sort order.
                    GroupData group = findByGroupId(list, c.getString(0));
                    if (group != null) {
                        group.setSubtitle(c.getString(1));
                        // A NULL priority, as written by save for a new group, maps to
                        // Integer.MAX_VALUE so the group sorts after all ranked groups.
                        if (c.isNull(2)) {
                            group.setSortOrder(Integer.MAX_VALUE);
                        } else {
                            group.setSortOrder(c.getInt(2));
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } finally {
            db.close();
        }
    }
}
