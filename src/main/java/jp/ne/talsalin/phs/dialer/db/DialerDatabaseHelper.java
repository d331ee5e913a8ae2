/*
 * Creates the dialer's SQLite file with six tables and holds the one process-wide helper that
 * every DAO fetches through getInstance. init must run before any DAO call, because getInstance
 * returns null until then. Any change of the schema version drops every table and recreates it, so
 * stored rows are lost on upgrade.
 */
package jp.ne.talsalin.phs.dialer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベース生成するクラス。<br>
 * DBテーブルの追加・削除・更新はすべてこちらで行う。<br>
 * データベースを参照するには直接ではなくDaoクラスを介して行う。
 */
public class DialerDatabaseHelper extends SQLiteOpenHelper {

    /** データベースファイル名 */
    private static final String DATABASE_NAME = "dialerdb";

    /** スキーマバージョン */
    private static final int DATABASE_VERSION = 1;

    /** インスタンス */
    private static DialerDatabaseHelper instance = null;

    /**
     * {@inheritDoc}
     */
    DialerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * インスタンスのgetterです
     * @return インスタンス
     */
    public synchronized static DialerDatabaseHelper getInstance() {
        // Returns null if init has not yet been called; the DAOs dereference the result directly.
        return instance;
    }

    /** DialerDatabaseHelperのインスタンスを生成します */
    public static void init(Context context) {
        // Only the first call creates the helper; later calls, even with another Context, keep the
        // existing instance.
        if (instance == null) {
            instance = new DialerDatabaseHelper(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created; the four list
        // tables use AUTOINCREMENT integer ids, and the two extra tables are keyed by outside ids.
        db.execSQL("CREATE TABLE call_history (id INTEGER PRIMARY KEY AUTOINCREMENT,cg_sub_number TEXT,cg_number TEXT,ct_number TEXT,call_kbn TEXT,call_date TEXT,history_classfication INTEGER,incomming_time INTEGER,conference_time INTEGER,un_notify_reason INTEGER,update_date TEXT )");
        db.execSQL("CREATE TABLE incomming_reject_list (id INTEGER PRIMARY KEY AUTOINCREMENT,reject_no TEXT,update_date TEXT)");
        db.execSQL("CREATE TABLE memo_list (id INTEGER PRIMARY KEY AUTOINCREMENT,memo_file_path TEXT,tel_no TEXT,memo_date TEXT,protect_flg INTEGER,un_notify_reason INTEGER,update_date TEXT )");
        db.execSQL("CREATE TABLE recording_list (id INTEGER PRIMARY KEY AUTOINCREMENT,recording_file_path TEXT,tel_no TEXT,recording_date TEXT,protect_flg INTEGER,play_flg INTEGER,un_notify_reason INTEGER,update_date TEXT )");
        db.execSQL("CREATE TABLE group_extra (group_id TEXT PRIMARY KEY,custom_ringtone TEXT,priority INTEGER,update_date TEXT)");
        // Rows are keyed by the contact and number pair, so one number can appear under several
        // contacts; PhoneExtraDao resolves this by taking the row with the latest update_date.
        db.execSQL("CREATE TABLE phone_extra (contact_id TEXTY,phone_num TEXT,call_kbn INTEGER,update_date TEXT, primary key(contact_id, phone_num))");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 既存のテーブルを全削除
        db.execSQL("DROP TABLE IF EXISTS call_history");
        db.execSQL("DROP TABLE IF EXISTS incomming_reject_list");
        db.execSQL("DROP TABLE IF EXISTS memo_list");
        db.execSQL("DROP TABLE IF EXISTS recording_list");
        db.execSQL("DROP TABLE IF EXISTS group_extra");
        db.execSQL("DROP TABLE IF EXISTS phone_extra");

        // 再作成
        onCreate(db);
    }
}
