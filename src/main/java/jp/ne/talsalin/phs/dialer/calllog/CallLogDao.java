/*
 * Reads and changes call history in two stores: the platform CallLog content provider and the
 * app's own call_history table, opened through DialerDatabaseHelper. Lists from both stores become
 * CallLogEntry objects and are merged and ordered in getCallLogList. Provider rows get 3G
 * classification codes from their TYPE, while call_history rows keep their stored classification.
 * setContext must be called on the shared instance before any method that uses the content
 * resolver, because context starts as null. Each database method fetches the helper again, opens
 * the database and closes it in a finally block, so no connection is held between calls.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.ne.talsalin.phs.dialer.db.DatabaseException;
import jp.ne.talsalin.phs.dialer.db.DialerDatabaseHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;

// 通話履歴の取得・更新・削除（コンテントプロバイダと履歴DB）
public class CallLogDao {

	/**
	 * Protected, so callers normally go through getInstance; subclasses and classes in this
	 * package can still construct their own.
	 */
	protected CallLogDao() {
	}

	/**
	 * Created when the class loads; context and dbHelper on it are therefore shared by every
	 * caller.
	 */
	private static CallLogDao instance = new CallLogDao();

	public static CallLogDao getInstance() {
		return instance;
	}

	/**
	 * Filled into provider-built entries as incomming_time and un_notify_reason, since the
	 * provider query reads no such columns.
	 */
	private int defaultIncommingTime = 0;
	private int defaultUnNotifyReason = 0;

	/**
	 * Reassigned from DialerDatabaseHelper.getInstance() at the start of every database method
	 * before use.
	 */
	private DialerDatabaseHelper dbHelper;

	/**
	 * Null until setContext runs; getCallsFromProvider, getLatestPartnerNumber, deleteCallLogById
	 * and deleteByType dereference it directly.
	 */
	private Context context = null;

	/**
	 * Type 0 means no filter; any other value is used directly as a CallLog.Calls.TYPE value, so
	 * category codes 1 to 3 line up with the provider's incoming, outgoing and missed types.
	 * Returns an empty list when the provider has no matching rows.
	 */
	public List getCallsFromProvider(int type) {
		List callLogEntries = new ArrayList();

		ContentResolver resolver = context.getContentResolver();

		// 回線履歴記録からデータを取得
		Cursor callsCursor = null;
		// Only the five columns read in the loop below are requested.
		String[] projection = new String[] { CallLog.Calls._ID,
				CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
				CallLog.Calls.DURATION };

		String strTargetType = null;
		String[] _args = null;

		if (type != 0) {
			strTargetType = CallLog.Calls.TYPE + "=?";
			_args = new String[] { Integer.toString(type) };
			// Incoming also pulls missed calls: type 1 gives "type=? OR type=?" with arguments
			// {"1", "3"}, since MISSED_TYPE is 3.
			if (type == 1) {
				strTargetType = CallLog.Calls.TYPE + "=? OR "
						+ CallLog.Calls.TYPE + "=?";
				_args = new String[] { Integer.toString(type),
						Integer.toString(CallLog.Calls.MISSED_TYPE) };
			}
		}

		// DEFAULT_SORT_ORDER is newest date first, so the returned list keeps that order.
		callsCursor = resolver.query(CallLog.Calls.CONTENT_URI, projection,
				strTargetType, _args, CallLog.Calls.DEFAULT_SORT_ORDER);
		// The loop is driven by getCount and advanced by moveToNext at its end; moveToFirst
		// failing means an empty cursor and the list stays empty.
		if (callsCursor.moveToFirst()) {
			for (int i = 0; i < callsCursor.getCount(); i++) {
				String tel = callsCursor.getString(callsCursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				// 發着信非表示対象チェック
				final String[] hidden = CallLogResources.HIDDEN_NUMBERS;
				for (String h : hidden) {
					if (h.equals(tel)) {
						tel = "";
					}
				}

				// TYPE is read as text and parsed; it decides the classification below and is also
				// stored as call_kbn on the entry.
				int call_kbn = Integer.parseInt(callsCursor
						.getString(callsCursor.getColumnIndex(CallLog.Calls.TYPE)));

				// 種別設定
				int hcls_code = 0;
				// Any TYPE other than incoming, outgoing or missed maps to NO_HCLS, code 0, which
				// getIconRes turns into the blank icon entry.
				if (call_kbn == CallLog.Calls.INCOMING_TYPE) {
					hcls_code = HistoryClassification.THREEG_INCOMMING.getCode();
				} else if (call_kbn == CallLog.Calls.OUTGOING_TYPE) {
					hcls_code = HistoryClassification.THREEG_CALLING.getCode();
				} else if (call_kbn == CallLog.Calls.MISSED_TYPE) {
					hcls_code = HistoryClassification.THREEG_INCOMMING_ABSENCE.getCode();
				} else {
					hcls_code = HistoryClassification.NO_HCLS.getCode();
				}

				// Provider rows have no sub number or called number, so both are null. DATE is in
				// milliseconds and is turned into text by DateUtil.formatDateTime. DURATION takes the
				// conference_time position of the constructor.
				CallLogEntry entry = new CallLogEntry(
						Integer.parseInt(callsCursor.getString(callsCursor
								.getColumnIndex(CallLog.Calls._ID))), null, tel, null, // 着側番号
						call_kbn,
						DateUtil.formatDateTime(new Date(callsCursor
								.getLong(callsCursor.getColumnIndex(CallLog.Calls.DATE)))),
								hcls_code, defaultIncommingTime, Integer.parseInt(callsCursor
										.getString(callsCursor
												.getColumnIndex(CallLog.Calls.DURATION))), // 通話時間
												defaultUnNotifyReason);
				callLogEntries.add(entry);
				callsCursor.moveToNext();
			}
		}
		callsCursor.close();

		return callLogEntries;
	}

	/**
	 * Merges provider rows and call_history rows for one category. With isDetail true the merged
	 * list is only date-sorted; with isDetail false entries are grouped by cg number and groups
	 * with more calls come first.
	 */
	public List getCallLogList(int categoryCode, boolean isDetail) {

		// 履歴リスト取得
		List callLogEntries = new ArrayList();
		// Provider entries are added first and database entries after; the two parts are only
		// interleaved by the sort that follows.
		callLogEntries.addAll(getCallsFromProvider(categoryCode));
		callLogEntries.addAll(getHistoryByType(categoryCode));

		if (!isDetail) {
			// NumberDateComparator puts equal numbers next to each other, oldest call_date first
			// within each number, which the grouping loop below depends on.
			Collections.sort(callLogEntries, new NumberDateComparator());
			// 発信番号毎に並び替え
			List row = new ArrayList();
			List all = new ArrayList();
			// With exactly one entry the loop below never runs, so the single group is added here;
			// with zero entries all stays empty and an empty list is returned.
			if (callLogEntries.size() == 1) {
				row.add(callLogEntries.get(0));
				all.add(row);
			}
			// Seeds the first group; the loop starts at index 1 and compares each entry with the
			// one before it.
			if (callLogEntries.size() > 1) {
				row.add(callLogEntries.get(0));
			}

			// リスト要素（CallLogEntryオブジェクト）を1つずつ処理
			for (int i = 1; i < callLogEntries.size(); i++) {
				// 先頭要素の数字と次の要素の数字が同じ
				CallLogEntry entryBefore = (CallLogEntry) callLogEntries
						.get(i - 1);
				CallLogEntry entryAfter = (CallLogEntry) callLogEntries.get(i);
				// Equal neighbours extend the current group; a change of number closes it and
				// opens a new one, and the last index always flushes the open group. Example:
				// numbers A, A, B give groups [A, A] and [B].
				if (entryBefore.getCgNumber().equals(entryAfter.getCgNumber())) {
					row.add(callLogEntries.get(i));
					if (i == callLogEntries.size() - 1) {
						all.add(row);
					}
				} else {
					all.add(row);
					row = new ArrayList();
					row.add(callLogEntries.get(i));
					if (i == callLogEntries.size() - 1) {
						all.add(row);
					}
				}
			}

			// 電話番号別リストのリスト要素数を比較し要素数が大きい順に並び替え
			for (int i = 0; i < all.size(); i++) {
				// Swap sort by group size, largest first. Ties can swap places: sizes 1, 1, 2 end
				// as 2, 1, 1 with the two singletons in reverse order.
				for (int j = i + 1; j < all.size(); j++) {
					if (((List) all.get(i)).size() < ((List) all.get(j))
							.size()) {
						List entryList = (List) all.get(i);
						all.set(i, all.get(j));
						all.set(j, entryList);
					}
				}
			}
			// Flattens the ordered groups back into one list of entries, replacing the merged
			// list.
			callLogEntries = new ArrayList();
			for (int i = 0; i < all.size(); i++) {
				for (int j = 0; j < ((List) all.get(i)).size(); j++) {
					callLogEntries.add(((List) all.get(i))
							.get(j));
				}
			}
		} else {
			// 履歴が2つ以上存在する場合、sort処理を行う。
			if (callLogEntries.size() > 1) {
				// CallLogDateComparator is only applied when there are two or more entries; a list
				// of zero or one is returned as merged.
				Collections.sort(callLogEntries, new CallLogDateComparator());
			}
		}

		return callLogEntries;
	}

	// DBから取得
	List queryHistory(String condition) {

		// 戻り値定義
		List callLogEntries = new ArrayList();

		// readableインスタンス取得
		dbHelper = DialerDatabaseHelper.getInstance();
		// A readable database is opened for this query and closed in the finally block, even if
		// the query throws.
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final StringBuffer buf = new StringBuffer();

		try {

			// 発着信一覧SQL
			buf.append("SELECT ");
			buf.append("id");
			buf.append(",");
			buf.append("cg_sub_number");
			buf.append(",");
			buf.append("cg_number");
			buf.append(",");
			buf.append("ct_number");
			buf.append(",");
			buf.append("call_kbn");
			buf.append(",");
			buf.append("call_date");
			buf.append(",");
			buf.append("history_classfication");
			buf.append(",");
			buf.append("incomming_time");
			buf.append(",");
			buf.append("conference_time");
			buf.append(",");
			buf.append("un_notify_reason");
			buf.append(",");
			buf.append("update_date");
			buf.append(" FROM ");
			buf.append("call_history");

			// condition is appended verbatim as SQL, so callers pass a complete expression; null
			// returns every row of call_history.
			if (condition != null) {
				buf.append(" WHERE ");
				buf.append(condition);
			}
			// Rows are ordered by the stored call_date text, largest first.
			buf.append(" order by ");
			buf.append("call_date"); // 発着日順
			buf.append(" desc");
			buf.append(";");

			// クエリセット
			Cursor cursor = db.rawQuery(buf.toString(), null);

			// 履歴の取得
			cursor.moveToFirst();
			// Iterates by count after moveToFirst; on an empty result the loop body never runs.
			for (int i = 0; i < cursor.getCount(); i++) {

				// カーソルから情報取得
				String cn = cursor.getString(cursor
						.getColumnIndex("cg_number"));
				// A null cg_number becomes "", so the grouping code's equals calls and
				// NumberDateComparator receive a non-null string.
				if (cn == null) {
					cn = "";
				}
				// データ設定
				CallLogEntry entry = new CallLogEntry(
						cursor.getInt(cursor.getColumnIndex("id")),
						cursor.getString(cursor
								.getColumnIndex("cg_sub_number")),
								cn,
								cursor.getString(cursor
										.getColumnIndex("ct_number")),
										cursor.getInt(cursor
												.getColumnIndex("call_kbn")),
												cursor.getString(cursor
														.getColumnIndex("call_date")),
														cursor.getInt(cursor
																.getColumnIndex("history_classfication")),
																cursor.getInt(cursor
																		.getColumnIndex("incomming_time")),
																		cursor.getInt(cursor
																				.getColumnIndex("conference_time")),
																				cursor.getInt(cursor
																						.getColumnIndex("un_notify_reason")));

				callLogEntries.add(entry);
				cursor.moveToNext();
			}

			cursor.close();

		} finally {
			db.close();
		}
		return callLogEntries;
	}

	// 未読着信履歴リスト取得
	public List getUnreadIncomingSince(Date date) {
		// The date is formatted with the same pattern used for update_date, and call_date is
		// compared to it as text.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss");

		// 未読着信履歴の取得
		StringBuffer buf = new StringBuffer();

		buf.append("call_kbn");
		buf.append(" = ");
		// The built condition reads: call_kbn = 2 AND (history_classfication = 4 OR
		// history_classfication = 5) AND call_date >= the formatted date.
		buf.append(CallKind.INCOMMING.getCode()); // 着信
		buf.append(" AND (");
		buf.append("history_classfication");
		buf.append(" = ");
		buf.append(HistoryClassification.PHS_INCOMMING_ABSENCE.getCode()); // 着信_不在着信
		buf.append(" OR ");
		buf.append("history_classfication");
		buf.append(" = ");
		buf.append(HistoryClassification.PHS_INCOMMING_ONECALL.getCode()); // 着信_お知らせ着信
		buf.append(") AND ");
		buf.append("call_date");
		buf.append(" >= '");
		buf.append(dateFormat.format(date));
		buf.append("'");

		return queryHistory(buf.toString());
	}

	/**
	 * Sets one row's classification and stamps update_date with the current time inside a
	 * transaction. A result of -1 raises DatabaseException.
	 */
	public void updateClassification(int id, int history_classification) {
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();
			final ContentValues values = new ContentValues();

			values.put("history_classfication", history_classification);
			values.put("update_date",
					DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil.now()));

			StringBuffer buf = new StringBuffer();
			buf.append("id");
			buf.append(" = ?");

			int result = db.update("call_history", values, buf.toString(),
					new String[] { Integer.toString(id) });

			if (result == -1) {
				throw new DatabaseException("The error occurred in updating."
						+ "[" + id + "]", result);
			}
			// The update only commits when setTransactionSuccessful is called before
			// endTransaction.
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}

	/**
	 * Must be called before any provider-backed method; the context is held on the shared
	 * singleton.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Applies one classification to many rows in a single update. Ids are joined by their
	 * toString: ids [3, 7] give the clause id IN(3,7).
	 */
	public void updateClassificationForIds(List ids, int history_classification) {
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();
			final ContentValues values = new ContentValues();

			values.put("history_classfication", history_classification);
			values.put("update_date",
					DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil.now()));

			StringBuffer buf = new StringBuffer();
			buf.append("id");
			buf.append(" IN(");
			for (int i = 0; i < ids.size(); i++) {
				buf.append(ids.get(i));
				if (i != ids.size() - 1) {
					buf.append(",");
				}
			}
			buf.append(")");

			int result = db.update("call_history", values,
					buf.toString(), null);

			if (result == -1) {
				throw new DatabaseException("The error occurred in updating."
						, result);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}

	/**
	 * Writes every CallLogEntry field except id to a new call_history row and stamps update_date.
	 * The generated row id is written back onto the entry.
	 */
	public void insertHistory(CallLogEntry entry) {
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();
			final ContentValues values = new ContentValues();

			values.put("cg_sub_number", entry.getCgSubNumber());
			values.put("cg_number", entry.getCgNumber());
			values.put("ct_number", entry.getCtNumber());
			values.put("call_kbn", entry.getCallKbn());
			values.put("call_date", entry.getCallDate());
			values.put("history_classfication", entry.getHistoryClassification());
			values.put("incomming_time", entry.getIncommingTime());
			values.put("conference_time", entry.getConferenceTime());
			values.put("un_notify_reason", entry.getUnNotifyReason());
			values.put("update_date",
					DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil.now()));

			AppLog.logDebug("insert data in " + "call_history" + ":"
					+ entry.toString());
			// insert returns the new row id as a long, which is cast to int and set on the entry
			// before the failure check, so a failed insert leaves the entry with id -1.
			long result = db.insert("call_history", null, values);

			// id取得用処理
			entry.setId((int) result);

			if (result == -1) {
				// Ends the transaction without marking it successful, so it rolls back before the
				// exception is thrown.
				db.endTransaction();
				throw new DatabaseException(
						"The error occurred in insertion." + "["
								+ entry.toString() + "]", result);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}

	/**
	 * Passes a null condition, so every row is returned, newest call_date first.
	 */
	public List getAllHistory() {
		return queryHistory(null);
	}

	/**
	 * Category 1 selects classification codes 3, 4, 5, 6, 7, 9 and 10; category 2 selects 1, 2 and
	 * 8; category 3 selects 4, 5, 6, 7 and 10; any other value returns all rows.
	 */
	public List getHistoryByType(int categoryCode) {
		List callLogEntries = new ArrayList();
		StringBuilder buff = new StringBuilder();

		if (categoryCode == 1) { // 着信

			callLogEntries = queryHistory(buff
					.append("history_classfication")
					.append(" IN(")
					.append(HistoryClassification.PHS_INCOMMING.getCode())
					.append(", ")
					.append(HistoryClassification.PHS_INCOMMING_ABSENCE
							.getCode())
							.append(", ")
							.append(HistoryClassification.PHS_INCOMMING_ONECALL
									.getCode())
									.append(", ")
									.append(HistoryClassification.PHS_INCOMMING_RECORD
											.getCode())
											.append(", ")
											.append(HistoryClassification.PHS_INCOMMING_REJECT
													.getCode())
													.append(", ")
													.append(HistoryClassification.THREEG_INCOMMING
															.getCode())
															.append(", ")
															.append(HistoryClassification.THREEG_INCOMMING_ABSENCE
																	.getCode())
																	.append(") ")
																	.toString());

		} else if (categoryCode == 2) { // 発信

			callLogEntries = queryHistory(buff
					.append("history_classfication")
					.append(" IN(")
					.append(HistoryClassification.PHS_CALLING.getCode())
					.append(", ")
					.append(HistoryClassification.PHS_CALLING_BUNKEI.getCode())
					.append(", ")
					.append(HistoryClassification.THREEG_CALLING.getCode())
					.append(") ").toString());

		} else if (categoryCode == 3) { // 不在着信一覧

			callLogEntries = queryHistory(buff
					.append("history_classfication")
					.append(" IN(")
					.append(HistoryClassification.PHS_INCOMMING_ABSENCE
							.getCode())
							.append(", ")
							.append(HistoryClassification.PHS_INCOMMING_ONECALL
									.getCode())
									.append(", ")
									.append(HistoryClassification.PHS_INCOMMING_RECORD
											.getCode())
											.append(", ")
											.append(HistoryClassification.PHS_INCOMMING_REJECT
													.getCode())
													.append(", ")
													.append(HistoryClassification.THREEG_INCOMMING_ABSENCE
															.getCode())
															.append(") ")
															.toString());
		} else {
			callLogEntries = getAllHistory();
		}
		return callLogEntries;
	}

	/**
	 * Overwrites every column of the row whose id matches entry.getId() and refreshes update_date,
	 * all in one transaction.
	 */
	public void updateHistory(CallLogEntry entry) {
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			final ContentValues values = new ContentValues();

			values.put("cg_sub_number", entry.getCgSubNumber());
			values.put("cg_number", entry.getCgNumber());
			values.put("ct_number", entry.getCtNumber());
			values.put("call_kbn", entry.getCallKbn());
			values.put("call_date", entry.getCallDate());
			values.put("history_classfication", entry.getHistoryClassification());
			values.put("incomming_time", entry.getIncommingTime());
			values.put("conference_time", entry.getConferenceTime());
			values.put("un_notify_reason", entry.getUnNotifyReason());
			values.put("update_date",
					DateUtil.format("yyyy-MM-dd.HH:mm:ss", DateUtil.now()));

			StringBuffer buf = new StringBuffer();
			buf.append("id");
			buf.append(" = ?");

			AppLog.logDebug("update data in " + "call_history" + ":"
					+ entry.toString());
			int result = db.update("call_history", values, buf.toString(),
					new String[] { Integer.toString(entry.getId()) });

			if (result == -1) {
				throw new DatabaseException("The error occurred in updating."
						+ "[" + entry.toString() + "]", result);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}

	/**
	 * Returns the most recent outgoing number across both stores. It takes the newest call_kbn 1
	 * row from call_history and the newest OUTGOING_TYPE row from the provider, then keeps
	 * whichever is later. The result is "" when neither store has one.
	 */
	public String getLatestPartnerNumber() {
		String number = "";
		String logNumber = "";
		Date history_dt = null;
		Date log_dt = null;

		Cursor cursor = null;

		// 発信履歴から最新の発信先の取得
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentResolver resolver = context.getContentResolver();

		StringBuilder buf = new StringBuilder();
		buf.append("call_kbn");
		buf.append(" = ?");
		StringBuilder buff = new StringBuilder();
		buff.append("call_date");
		buff.append(" desc");

		// 最新の発信先電話番号取得
		try {
			// Sorted by call_date descending, so the first row is the newest outgoing call in the
			// database.
			cursor = db.query("call_history", new String[] { "cg_number", "call_date" },
					buf.toString(), new String[] { Integer.toString(CallKind.CALLING.getCode()) }, null, null, buff
					.toString());

			// With no matching row, number stays "" and history_dt stays null, which the
			// comparison below reads as no database result.
			if (cursor.moveToFirst()) {
				number = cursor.getString(cursor
						.getColumnIndex("cg_number"));
				// 日付変換
				history_dt = DateUtil.parseDateTime(cursor.getString(cursor
						.getColumnIndex("call_date")));
			}
		} finally {
			db.close();
			cursor.close();
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append(CallLog.Calls.TYPE);
		buffer.append("=?");
		// 回線履歴記録の発着フラグを発信のものにして絞込み
		try {
			// The provider's default sort is newest first, so only the first row is read.
			cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
					CallLog.Calls.TYPE, CallLog.Calls.DATE }, buffer.toString(),
					new String[] { Integer.toString(CallLog.Calls.OUTGOING_TYPE) }, CallLog.Calls.DEFAULT_SORT_ORDER);
			if (cursor.moveToFirst()) {
				logNumber = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				log_dt = new Date(cursor.getLong(cursor
						.getColumnIndex(CallLog.Calls.DATE)));
			}
		} finally {
			cursor.close();
		}

		// Neither store had an outgoing call.
		if (history_dt == null && log_dt == null) {
			AppLog
			.logDebugWithArgs("BTPhsDialer",
					"There is no newest dispatch history partner point telephone number. ");
			number = "";
		} else if (history_dt != null && log_dt == null) {
			// 発信履歴DBの番号をそのまま使用
		} else if (history_dt == null && log_dt != null) {
			number = logNumber;
		} else {
			// The provider number replaces the database number only when the database call is
			// strictly older; equal times keep the database number.
			if (history_dt.compareTo(log_dt) < 0) {
				number = logNumber;
			}
		}
		return number;
	}

	/**
	 * Deletes one call_history row by its id inside a transaction.
	 */
	public void deleteHistory(int id) {
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String where = "id" + "=?";
		String[] _args = new String[] { Integer.toString(id) };

		try {
			db.beginTransaction();
			int result = db.delete("call_history", where, _args);
			if (result == -1) {
				db.close();
				throw new DatabaseException(
						"The error occurred in delete." + "[" + id + "]", result);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}

	/**
	 * Takes a provider _ID, as carried by entries from getCallsFromProvider; ids on entries from
	 * call_history belong to a different table.
	 */
	public void deleteCallLogById(int id) {
		ContentResolver resolver = context.getContentResolver();

		String where = CallLog.Calls._ID + "=?";
		String[] _args = new String[] { Integer.toString(id) };

		resolver.delete(CallLog.Calls.CONTENT_URI, where, _args);
	}

	public void deleteByType(int type) {
		// The category code is remapped before use: 1 becomes 3, 2 becomes 1 and 3 becomes 2, and
		// any other value passes through unchanged. Example: an input of 2 becomes 1, which
		// deletes provider rows of TYPE 1 or MISSED_TYPE below and, further on, the incoming
		// classification set.
		ContentResolver resolver = context.getContentResolver();
		// 区分コードをコンテントプロバイダの種別値に変換
		if (type == 1) {
			type = 3;
		} else if (type == 2) {
			type = 1;
		} else if (type == 3) {
			type = 2;
		}
		String where = null;
		String[] _args = null;
		// A remapped 1 also matches MISSED_TYPE, any other non-zero value matches that single
		// TYPE, and 0 leaves where null, which deletes every provider call row.
		if (type == 1) {
			where = CallLog.Calls.TYPE + "=? OR " + CallLog.Calls.TYPE + "=? ";
			_args = new String[] { Integer.toString(type),
					Integer.toString(CallLog.Calls.MISSED_TYPE) };
		} else if (type != 0) {
			where = CallLog.Calls.TYPE + "=?";
			_args = new String[] { Integer.toString(type) };
		}
		// The provider delete runs before and outside the database transaction, so a later
		// database failure leaves these provider rows already removed.
		resolver.delete(CallLog.Calls.CONTENT_URI, where, _args);

		// The same remapped type value drives the call_history delete that follows.
		dbHelper = DialerDatabaseHelper.getInstance();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String historyWhere = null;
		String[] historyArgs = null;
		// The branch is chosen by the remapped value: 1 deletes incoming classifications, 2
		// calling ones and 3 the missed set. Any other value leaves historyWhere null, which deletes
		// every call_history row.
		if (type == 1) {
			historyWhere = "history_classfication" + " IN(?,?,?,?,?,?,?)";
			historyArgs = new String[] { Integer.toString(HistoryClassification.PHS_INCOMMING.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_ABSENCE.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_ONECALL.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_RECORD.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_REJECT.getCode()),
					Integer.toString(HistoryClassification.THREEG_INCOMMING.getCode()),
					Integer.toString(HistoryClassification.THREEG_INCOMMING_ABSENCE.getCode()) };
		} else if (type == 2) {
			historyWhere = "history_classfication" + " IN(?,?,?)";
			historyArgs = new String[] { Integer.toString(HistoryClassification.PHS_CALLING.getCode()),
					Integer.toString(HistoryClassification.PHS_CALLING_BUNKEI.getCode()),
					Integer.toString(HistoryClassification.THREEG_CALLING.getCode()) };
		} else if (type == 3) {
			historyWhere = "history_classfication" + " IN(?,?,?,?,?)";
			historyArgs = new String[] { Integer.toString(HistoryClassification.PHS_INCOMMING_ABSENCE.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_ONECALL.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_RECORD.getCode()),
					Integer.toString(HistoryClassification.PHS_INCOMMING_REJECT.getCode()),
					Integer.toString(HistoryClassification.THREEG_INCOMMING_ABSENCE.getCode()) };
		}

		try {
			db.beginTransaction();
			int result = db.delete("call_history", historyWhere, historyArgs);
			if (result == -1) {
				db.close();
				throw new DatabaseException(
						"The error occurred in delete." + "["
								+ type + "]", result);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			db.close();
		}
	}
}
