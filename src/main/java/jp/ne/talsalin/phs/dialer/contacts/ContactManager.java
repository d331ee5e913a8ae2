/*
 * Wraps the Android contacts provider and the app's own SQLite tables behind one shared instance
 * that reads, searches and edits contacts, phone numbers, e-mail addresses, groups, stars and
 * ringtones. Every provider call goes through the Context given to attach, so attach must run
 * before any other method that touches the provider. List views are built by reading data rows
 * sorted by contact id, folding the rows of each contact into one ContactInfo, and then choosing
 * one phone number per contact. Number lookups strip separators and may try several dialling
 * prefixes before matching stored numbers exactly. Per-number call settings and per-group extras
 * live in local tables next to the provider data.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.DialerDatabaseHelper;
import jp.ne.talsalin.phs.dialer.db.GroupExtraDao;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DebugLog;

public class ContactManager {

	/**
	 * Created once when the class is loaded; callers reach it only through getInstance, since the
	 * constructor is not public.
	 */
	private static ContactManager INSTANCE = new ContactManager();

	/**
	 * Column set for phone lookups; readContactSummary finds these columns by name, so every
	 * column it reads must stay listed here.
	 */
	static final String[] PHONE_PROJECTION = {
		Phone.CONTACT_ID, Contacts.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
		Contacts.PHOTO_URI, Contacts.PHONETIC_NAME, Contacts.CUSTOM_RINGTONE,
		Phone.LABEL, Phone._ID
	};
	
	/** 番号検索に使う表記の候補 */
	private static String[] phoneVariants = new String[3];

	/**
	 * Stays null until attach is called.
	 */
	private Context context = null;

	/**
	 * Registered on the contacts data URI by attach; the no-argument Handler is bound to the
	 * looper of the thread that loads this class.
	 */
	ContentObserver contactObserver = new ContactsObserver(this, new Handler());

	ContactManager() {
		super();
	}

	public static ContactManager getInstance() {
		return INSTANCE;
	}

	public Uri getPhoneDataUri(ContactInfo contact) {
		return ContentUris.withAppendedId(CommonDataKinds.Phone.CONTENT_URI, contact.getPhoneDataId());
	}

	/**
	 * Returns the number from the first row of the given data URI, or null when the URI is null or
	 * matches no row.
	 */
	public String getPhoneNumber(Uri uri) {
		String phoneNumber = null;

		if (uri != null) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { CommonDataKinds.Phone.NUMBER }, null, null, null);

			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();

				phoneNumber = cursor.getString(0); // カラムインデックスは固定
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return phoneNumber;
	}

	/**
	 * Returns GroupData objects for every group row matching the raw SQL where clause, or an empty
	 * list when nothing matches.
	 */
	List queryGroups(String where, String sortOrder) {
		ContentResolver cr = context.getContentResolver();
		String[] columns = { Groups._ID, Groups.TITLE, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME };
		Cursor cursor = cr.query(Groups.CONTENT_URI, columns, where, null, sortOrder);
		try {
			if (cursor.moveToFirst()) {
				// readGroups uses a do-while loop, so the cursor must already be on its first row,
				// which moveToFirst has just ensured.
				return readGroups(cursor);
			} else {
				return new ArrayList();
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * 連絡先一覧を取得する。
	 * 
	 * @param aKeyWord
	 *            検索キーワード (nullはフィルターしない)
	 * @param aGroupIds
	 *            対象グループの連絡先ID (nullはフィルターしない 空のリストは該当なし)
	 * @return
	 */
	public List queryContacts(String aKeyWord, List aGroupIds) {
		AppLog.logDebugWithArgs("called.", aKeyWord, aGroupIds);
		ArrayList result = new ArrayList();
		// An empty id list means no contact can qualify, so the query is skipped and an empty
		// result returned; null means no filtering at all.
		if (aGroupIds == null || !aGroupIds.isEmpty()) {
			String strCondition = ""; // 検索条件
			String keywordPattern = null;
			// The keyword filter is applied row by row, so a contact found only through a number
			// or other data1 value adds just its matching rows, and its phone list is built from
			// those rows alone.
			if (aKeyWord != null) {
				// A group membership's data1 is the group's row id, which the user never sees.
				strCondition = " AND " + "((mimetype<>? AND replace(data1,'-','') LIKE ?)"
					+ " OR phonetic_name LIKE ?"
					+ " OR display_name LIKE ?)";
				// A keyword of "090" becomes "%090%", which is matched against data1 with hyphens
				// removed, so a stored "090-1234" matches as well.
				keywordPattern = "%" + aKeyWord + "%";
			}

			ContentResolver cr = context.getContentResolver();
			// readContactRows reads these columns by position, 0 to 9, so their order here must
			// not change.
			String[] columns = { Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.PHONETIC_NAME, Contacts.PHOTO_URI, Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
					ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL };
			// The fourteen placeholders take the fourteen MIME types below in order; the keyword
			// placeholders follow them in selectionArgs.
			String selection = "mimetype IN (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" + strCondition;
			String[] mimeTypes = new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
					CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
					CommonDataKinds.Im.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
					CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
					GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE,
					CommonDataKinds.Event.CONTENT_ITEM_TYPE,
					CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
					CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
			};
			// キーワードはプレースホルダーで渡す
			List<String> selectionArgs = new ArrayList<String>(Arrays.asList(mimeTypes));
			if (keywordPattern != null) {
				// Fills the mimetype<>? slot so group membership rows are never matched on data1.
				selectionArgs.add(GroupMembership.CONTENT_ITEM_TYPE);
				selectionArgs.add(keywordPattern);
				selectionArgs.add(keywordPattern);
				selectionArgs.add(keywordPattern);
			}

			// Sorting by contact id keeps all rows of one contact next to each other, which
			// readContactRows needs to fold them into one entry.
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, columns, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), ContactsContract.RawContacts.CONTACT_ID);
			try {
				if (cursor.moveToFirst()) {
					readContactRows(cursor, aGroupIds, result);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Builds a ContactInfo from the current row of a PHONE_PROJECTION cursor; the number has its
	 * separators removed before it is stored.
	 */
	ContactInfo readContactSummary(Cursor cursor) {
		String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		ContactInfo info = new ContactInfo(cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID)),
				cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)),
				PhoneCallHelper.removeSeparators(number),
				cursor.getString(cursor.getColumnIndex(Phone.TYPE)),
				cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI)),
				cursor.getString(cursor.getColumnIndex(Contacts.PHONETIC_NAME)),
				cursor.getString(cursor.getColumnIndex(Contacts.CUSTOM_RINGTONE)),
				cursor.getString(cursor.getColumnIndex(Phone.LABEL)),
				cursor.getLong(cursor.getColumnIndex(Phone._ID)));
		return info;
	}

	/**
	 * 指定の番号を持つ連絡先を取得する。
	 * <p>
	 * 存在しない場合はnullを返す。
	 * </p>
	 * 
	 * @param number
	 * @return
	 */
	public ContactInfo findContactByNumber(String number) {
		// Null or empty input returns null at once; otherwise the number is cleaned and then
		// matched exactly by findContactByNormalizedNumber.
		if (number != null && !"".equals(number)) {
			number = PhoneCallHelper.removeSeparators(number);
			number = PhoneCallHelper.fromStoredList(number);
			return findContactByNormalizedNumber(number);
		} else {
			return null;
		}
	}

	/**
	 * グループを作成する。
	 * 
	 * @param title
	 * @param accountType
	 * @param accountName
	 * @param ringtone
	 */
	public GroupData createGroup(String title, String accountType, String accountName, String ringtone) {
		AppLog.logDebugWithArgs("called.", title, accountType, accountName);
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_TYPE, accountType); // アカウント区分を指定
		values.put(Groups.ACCOUNT_NAME, accountName); // アカウント名を指定
		// The provider returns the new group's URI, and its trailing id becomes the GroupData id.
		Uri result = context.getContentResolver().insert(Groups.CONTENT_URI, values);
		AppLog.logDebugWithArgs("uri :", result);
		String id = String.valueOf(ContentUris.parseId(result));
		GroupData group = new GroupData(id, title, accountType, accountName);
		// The ringtone is kept as the group's subtitle so GroupExtraDao saves it in the local
		// table alongside the new id.
		group.setSubtitle(ringtone);
		GroupExtraDao.getInstance().save(group);
		return group;
	}

	public void attach(Context context) {
		this.context = context;

		// Passing true also delivers changes made to URIs below Data.CONTENT_URI.
		context.getContentResolver().registerContentObserver(Data.CONTENT_URI, true, contactObserver);
	}

	/**
	 * Folds the sorted rows from queryContacts into result: a new ContactInfo starts whenever the
	 * contact id changes, and rows of contacts not in aGroupIds are skipped. The cursor must
	 * already be on its first row.
	 */
	void readContactRows(Cursor cursor, List aGroupIds, List result) {
		// Starting from "" means the first included row always begins a new contact, since
		// provider ids are never empty.
		String lastContactId = "";
		ContactInfo contact = null;
		List<PhoneEntry> phones = new ArrayList<PhoneEntry>();
		do {
			String contactId = cursor.getString(0);
			if (aGroupIds == null || aGroupIds.contains(contactId)) {
				if (!lastContactId.equals(contactId)) {
					// Finalises the contact just finished; on the first pass contact is still null
					// and applyPrimaryPhone does nothing.
					applyPrimaryPhone(contact, phones);
					contact = new ContactInfo(contactId);
					result.add(contact);
					phones.clear();
				}
				// Name, phonetic name and photo are the same on every row of one contact, so
				// overwriting them on each row is harmless.
				contact.displayName = cursor.getString(1);
				contact.phoneticName = cursor.getString(2);
				contact.photoUri = cursor.getString(3);
				if (contact.displayName == null) {
					contact.displayName = context.getString(R.string.contacts_no_info);
				}
				String mimetype = cursor.getString(4);
				// Only phone rows are collected; the other MIME types are fetched so the keyword
				// filter can match them and so contacts without phones still appear.
				if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					PhoneEntry phone = new PhoneEntry();
					phone.id = cursor.getLong(5);
					phone.number = cursor.getString(6);
					phone.primary = cursor.getInt(7) != 0; // is_primary
					phone.type = cursor.getInt(8);
					phone.label = cursor.getString(9);
					phones.add(phone);
				}
				lastContactId = contactId;
			}
		} while (cursor.moveToNext());
		// The loop only finalises a contact when the next one starts, so the last contact is
		// finalised here.
		applyPrimaryPhone(contact, phones);
	}

	/**
	 * Writes the call_kbn flag for one contact and number into phone_extra; SQLite REPLACE swaps
	 * out any existing row that conflicts on a unique key of that table.
	 */
	public void savePhoneExtra(String contactId, PhoneEntry phone) {
		AppLog.logDebugWithArgs("called.", contactId, phone);
		SQLiteDatabase sqldb = DialerDatabaseHelper.getInstance().getWritableDatabase();
		try {
			sqldb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("contact_id", contactId);
			values.put("phone_num", phone.number);
			values.put("call_kbn", phone.callKbn ? 1 : 0);
			sqldb.replace("phone_extra", null, values);
			sqldb.setTransactionSuccessful();
			sqldb.endTransaction();
		} finally {
			sqldb.close();
		}
	}

	/**
	 * 「よく使う連絡先」を変更する。
	 * 
	 * @param contactId
	 * @param starred
	 */
	public void setStarred(String contactId, boolean starred) {
		AppLog.logDebugWithArgs("called.", contactId, starred);
		// Throws NumberFormatException if contactId is not a decimal long.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
		ContentValues values = new ContentValues();
		values.put(Contacts.STARRED, starred ? 1 : 0);
		int result = context.getContentResolver().update(uri, values, null, null);
		AppLog.logDebugWithArgs("result :", result);
	}

	/**
	 * Deletes each id in turn through deleteContact; the set must hold only String ids, or the
	 * cast fails.
	 */
	public void deleteContacts(Set data) {
		for (Iterator i = data.iterator(); i.hasNext();) {
			String contactId = (String) i.next();
			deleteContact(contactId);
		}
	}

	/**
	 * 連絡先の一次電話番号を適用する。
	 * 
	 * @param contact
	 * @param phones
	 */
	void applyPrimaryPhone(ContactInfo contact, List phones) {
		// 既存の連絡先がnullのときはスキップ
		if (contact != null) {
			PhoneEntry primary = null;
			// 一次電話番号が存在しないときはIDが最小の電話番号を使う
			long normal_primary = Long.MAX_VALUE;
			// A row marked primary wins at once. Until one is found, the lowest id is kept: ids 7,
			// 3, 5 with none primary give 3, but if 5 is primary the loop ends on 5.
			for (Iterator i = phones.iterator(); i.hasNext();) {
				PhoneEntry p = (PhoneEntry) i.next();
				if (p.primary) {
					primary = p;
					break;
				}
				if (p.id < normal_primary) {
					normal_primary = p.id;
					primary = p;
				}
			}
			// With an empty phone list the contact's number fields stay as they are.
			if (primary != null) {
				contact.number = primary.number;
				contact.type = String.valueOf(primary.type);
				contact.label = primary.label;
				contact.phoneDataId = primary.id;
			}
		}
	}

	/**
	 * Fills the raw contact id and account from the first raw contact of the contact; when there
	 * are several, the rest are ignored.
	 */
	void loadRawContact(DetailContactData contact) {
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME }, RawContacts.CONTACT_ID + "=?", new String[] { contact.getContactId() },
				null);
		try {
			if (cursor.moveToFirst()) {
				contact.rawContactId = cursor.getString(0);
				contact.accountType = cursor.getString(1);
				contact.accountName = cursor.getString(2);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * 連絡先のグループ所属リストをデーターベースに保存する。
	 * <p>
	 * すべてのグループ所属情報を一度削除して新たに作成する。
	 * <p>
	 * 
	 * @param contact
	 * @param groupIds
	 */
	public void setGroupMemberships(DetailContactData contact, List groupIds) {
		AppLog.logDebugWithArgs("called.", contact.getContactId(), groupIds);
		// New rows attach to the first raw contact only; getRawContactId throws
		// IllegalArgumentException when the contact has none.
		long rawId = getRawContactId(contact.getContactId());
		ArrayList operations = new ArrayList();
		operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
			.withSelection(Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, contact.getContactId() })
			.build());
		for (Iterator i = groupIds.iterator(); i.hasNext();) {
			String groupId = (String) i.next();
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, rawId)
				.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(GroupMembership.GROUP_ROW_ID, groupId).build());
		}
		try {
			// Checked failures from the batch are rethrown unchecked, so callers see a
			// RuntimeException.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * プライマリメールアドレスを設定する。
	 * 
	 * @param email
	 */
	public void setPrimaryEmail(EmailEntry email) {
		AppLog.logDebugWithArgs("called.", email);
		Uri uri = ContentUris.withAppendedId(CommonDataKinds.Email.CONTENT_URI, email.id);
		ContentValues values = new ContentValues();
		// The Phone constant names the shared data column is_primary, which e-mail rows also
		// carry.
		values.put(CommonDataKinds.Phone.IS_PRIMARY, email.primary ? 1 : 0);
		int result = context.getContentResolver().update(uri, values, null, null);
		AppLog.logDebugWithArgs("result :", result);
	}

	/**
	 * プライマリ電話番号を設定する。
	 * 
	 * @param primary
	 */
	public void setPrimaryPhone(PhoneEntry primary) {
		// Writes only the flag of this one row.
		Uri uri = ContentUris.withAppendedId(CommonDataKinds.Phone.CONTENT_URI, primary.id);
		ContentValues values = new ContentValues();
		values.put(CommonDataKinds.Phone.IS_PRIMARY, primary.primary ? 1 : 0);
		int result = context.getContentResolver().update(uri, values, null, null);
		AppLog.logDebugWithArgs("result :", result);
	}

	/**
	 * 全グループ一覧を読み込む。
	 * 
	 * @return
	 */
	public List loadAllGroups() {
		// deleted=0 leaves out groups the provider has marked as deleted; rows come back ordered
		// by group id before the final sort.
		List groups = queryGroups("deleted=0", Groups._ID);
		// Merges the locally stored group extras into the provider groups.
		GroupExtraDao.getInstance().loadInto(groups);
		// The final order is GroupData's own natural ordering, not the id order of the query.
		Collections.sort(groups);
		return groups;
	}

	/**
	 * Column order follows the projection in queryGroups: id, title, account type, account name.
	 */
	List readGroups(Cursor cursor) {
		List list = new ArrayList();
		do {
			String id = cursor.getString(0);
			String title = cursor.getString(1);
			String acctType = cursor.getString(2);
			String acctName = cursor.getString(3);
			GroupData group = new GroupData(id, title, acctType, acctName);
			list.add(group);
		} while (cursor.moveToNext());
		return list;
	}

	/**
	 * 指定の番号を持つ連絡先を取得する。
	 * <p>
	 * 番号は「+」や「0」の有無。または、「+」と0の先頭を「010」および「01081」に変換して検索する。
	 * </p>
	 * <p>
	 * 存在しない場合はnullを返す。
	 * </p>
	 * 
	 * @param number
	 * @return
	 */
	public ContactInfo findContactByAnyFormat(String number) {
		// Null or empty input returns null without a query.
		if (number != null && !"".equals(number)) {
			number = PhoneCallHelper.removeSeparators(number);
			number = PhoneCallHelper.fromStoredList(number);
			// The three slots are filled from the leading digits; an empty third slot means there
			// is no third form to try.
			String first = number.substring(0, 1);
			if (first.equals("+")) {
				// Example: "+81312345678" gives "+81312345678", "01081312345678" and "0312345678".
				if (number.length() >= 3 && number.substring(0, 3).equalsIgnoreCase("+81")) {
					// 国番号が「+81」の場合
					phoneVariants[0] = number;
					phoneVariants[1] = "010" + number.substring(1);
					phoneVariants[2] = "0" + number.substring(3);
				} else {
					// 「+81」以外の国番号の場合
					phoneVariants[0] = number;
					phoneVariants[1] = "010" + number.substring(1);
					phoneVariants[2] = "";
				}
			} else if (first.equals("0")) {
				if (number.length() >= 3 && number.substring(0, 3).equalsIgnoreCase("010")) {
					// Example: "01081312345678" gives "+81312345678" and "0312345678".
					if (number.length() >= 5 && number.substring(0, 5).equalsIgnoreCase("01081")) {
						// 010 と 01081 の組合せが含まれている場合
						phoneVariants[0] = number;
						phoneVariants[1] = "+" + number.substring(3);
						phoneVariants[2] = "0" + number.substring(5);
					} else {
						// 010 のみ ( 01081 が含まれていない場合)
						phoneVariants[0] = number;
						phoneVariants[1] = "+" + number.substring(3);
						phoneVariants[2] = "";
					}
				} else {
					// A plain domestic number such as "0312345678" gives "+81312345678" and
					// "01081312345678".
					phoneVariants[0] = number;
					phoneVariants[1] = "+81" + number.substring(1);
					phoneVariants[2] = "01081" + number.substring(1);
				}
			} else {
				// 「+」でも「0」でもなかった場合
				phoneVariants[0] = number;
				phoneVariants[1] = "+" + number;
				phoneVariants[2] = "010" + number;
			}
			ContactInfo firstMatchContact = null;
			// Tries the forms in order and stops at the first match or at an empty form, so a
			// third form is only queried when the first two both fail.
			for (String num : phoneVariants) {
				if (firstMatchContact != null || num.equals("")) {
					return firstMatchContact;
				}
				firstMatchContact = findContactByNormalizedNumber(num);
			}
			return firstMatchContact;
		} else {
			return null;
		}
	}

	/**
	 * 指定のグループのタイトルを変更する。
	 * 
	 * @param groupId
	 * @param title
	 */
	public void renameGroup(String groupId, String title) {
		AppLog.logDebugWithArgs("called.", groupId);
		// Throws NumberFormatException if groupId is not a decimal long.
		Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, Long.parseLong(groupId));
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		int result = context.getContentResolver().update(uri, values, null, null);
		AppLog.logDebugWithArgs("result :", result);
	}

	/**
	 * 電話番号ごとの追加情報をデーターベースから読み込む。
	 * 
	 * @param contactId
	 * @param phones
	 */
	void loadPhoneExtras(String contactId, List phones) {
		SQLiteDatabase sqldb = DialerDatabaseHelper.getInstance().getReadableDatabase();
		try {
			Cursor cursor = sqldb.rawQuery("SELECT phone_num, call_kbn FROM phone_extra WHERE contact_id = ?;",
				new String[] { contactId });
			// Keyed by the stored number; if one number appears twice for the contact, the later
			// row overwrites the earlier one.
			Map callKbns = new HashMap();
			if (cursor.moveToFirst()) {
				do {
					String number = cursor.getString(0);
					int callKbn = cursor.getInt(1);
					callKbns.put(number, callKbn);
				} while (cursor.moveToNext());
			}
			AppLog.logDebugWithArgs("phone_extra :", callKbns);
			for (Iterator i = phones.iterator(); i.hasNext();) {
				PhoneEntry phone = (PhoneEntry) i.next();
				Integer kbn = (Integer) callKbns.get(phone.number);
				if (kbn != null) {
					phone.callKbn = kbn != 0;
				}
			}
			cursor.close();
		} finally {
			sqldb.close();
		}
	}

	/**
	 * Copies contact-level fields from the contact's row; when no row matches, the fields stay
	 * unchanged.
	 */
	void loadContactInfo(DetailContactData contact) {
		String[] columns = new String[] { Contacts.DISPLAY_NAME, Contacts.PHONETIC_NAME, Contacts.PHOTO_URI, Contacts.CUSTOM_RINGTONE, Contacts.STARRED, };
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, columns, Contacts._ID + "=?", new String[] { contact.getContactId() }, null);
		try {
			if (cursor.moveToFirst()) {
				contact.displayName = cursor.getString(0);
				contact.phoneticName = cursor.getString(1);
				contact.photoUri = cursor.getString(2);
				contact.ringtone = cursor.getString(3);
				// STARRED is 0 or 1, so any non-zero value counts as starred.
				contact.starred = cursor.getInt(4) != 0; // Contacts.STARRED
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * 全グループのメンバー情報を読み込む。
	 * <p>
	 * 「グループID」とメンバーの「連絡先ID」を格納した配列をグループIDごとに格納して返す。
	 * <pre>
	 * Map:
	 *   Groups._ID=Array:
	 *     Contacts._ID, ...
	 *   Groups._ID=Array:
	 *     Contacts._ID, ...
	 * </pre>
	 * </p>
	 * <p>
	 * グループに所属していないユーザーは含まれない。
	 * </p>
	 * 
	 * @return 詳しくは上記参照。
	 */
	public Map getGroupMemberships() {
		AppLog.logDebugWithArgs("called.");
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				new String[] { GroupMembership.GROUP_ROW_ID, Data.CONTACT_ID }, Data.MIMETYPE + "=?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE }, GroupMembership.GROUP_ROW_ID
						+ "," + Data.CONTACT_ID);
		try {
			Map result = new HashMap();
			if (cursor.moveToFirst()) {
				do {
					Object groupId = cursor.getString(0);
					Object contactId = cursor.getString(1);
					List members = (List) result.get(groupId);
					if (members == null) {
						members = new ArrayList();
						result.put(groupId, members);
					}
					members.add(contactId);
				} while (cursor.moveToNext());
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 文字列の加工を行わず番号検索を行う。
	 * 
	 * @param normalizedNumber
	 * @return
	 */
	public ContactInfo findContactByNormalizedNumber(String normalizedNumber) {
		ContactInfo contact = null;
		AppLog.logDebugWithArgs("", normalizedNumber);
		// The stored number has hyphens, brackets and spaces removed before the exact comparison,
		// so the argument must already be free of them.
		Cursor cursor = context
			.getContentResolver()
			.query(
				CommonDataKinds.Phone.CONTENT_URI,
				PHONE_PROJECTION,
				"replace(replace(replace(replace(data1,'-',''),')',''),'(',''),' ','')=?", new String[] { normalizedNumber }, null);
		try {
			AppLog.logDebugWithArgs("It search contacts. result count=", cursor.getCount());
			// When several phone rows match, only the first is used.
			if (cursor.moveToFirst()) {
				contact = readContactSummary(cursor);
			}
		} finally {
			cursor.close();
		}
		return contact;
	}

	/**
	 * Reads columns by name, so the cursor must include _ID, IS_PRIMARY, NUMBER, TYPE and LABEL;
	 * the number is stored without separators.
	 */
	PhoneEntry readPhoneData(Cursor cursor) {
		PhoneEntry phone = new PhoneEntry();
		phone.id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		phone.primary = cursor.getInt(cursor.getColumnIndex(Phone.IS_PRIMARY)) != 0;
		phone.number = PhoneCallHelper.removeSeparators(cursor.getString(cursor
				.getColumnIndex(Phone.NUMBER)));
		phone.type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		phone.label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
		return phone;
	}

	/**
	 * 連絡先のリンギングトーンを設定する。
	 * 
	 * @param contactId
	 * @param ringtone
	 */
	public void setRingtone(String contactId, String ringtone) {
		// Passing null clears the contact's custom ringtone.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, ringtone);
		int result = context.getContentResolver().update(uri, values, null, null);
		AppLog.logDebugWithArgs("result :", result);
	}

	/**
	 * Returns the id of every aggregate contact as a String, in provider order.
	 */
	public List getContactIds() {
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID }, null, null, null);
		try {
			List result = new ArrayList();
			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 指定の連絡先が所属するグループIDをすべて取得する。
	 * 
	 * @param contactId
	 * @return
	 */
	public List getContactGroupIds(String contactId) {
		AppLog.logDebugWithArgs("called.", contactId);
		List result = new ArrayList();
		// A null contactId returns an empty list without a query.
		if (contactId != null) {
			Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { GroupMembership.GROUP_ROW_ID, GroupMembership.CONTACT_ID, GroupMembership.DISPLAY_NAME, },
					GroupMembership.MIMETYPE + "=? AND " + GroupMembership.CONTACT_ID + "=?",
					new String[] { GroupMembership.CONTENT_ITEM_TYPE, contactId }, null);
			try {
				for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
					String groupId = cursor.getString(0);
					AppLog.logDebugWithArgs("result : ", cursor.getString(0), cursor.getString(1), cursor.getString(2)); // ★for DEBUG
					result.add(groupId);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Reads columns by name, so the cursor must include _ID, IS_PRIMARY, DATA, TYPE and LABEL;
	 * Email.ADDRESS and Email.DATA name the same column.
	 */
	EmailEntry readEmailData(Cursor cursor) {
		EmailEntry email = new EmailEntry();
		email.id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		email.primary = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Email.IS_PRIMARY)) != 0;
		email.address = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));
		email.type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Email.TYPE));
		email.label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.LABEL));
		return email;
	}

	/**
	 * 指定の連絡先に割り当てられているRAWデータのIDを取得する。
	 * 
	 * @param contactId
	 * @return
	 */
	long getRawContactId(String contactId) {
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
				new String[] { contactId }, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
			throw new IllegalArgumentException("No contact." + contactId);
		} finally {
			cursor.close();
		}
	}

	/**
	 * スター付き連絡先を取得する。
	 * 
	 * @return
	 */
	public List getStarredContacts() {
		ContentResolver cr = context.getContentResolver();
		int FavoriteDetail = 1; // よく使う項目
		String where = Contacts.STARRED + "=?";
		String sortOrder = Contacts.DISPLAY_NAME;
		String[] columns = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI };
		Cursor cursor = cr.query(Contacts.CONTENT_URI, columns, where, new String[] { String.valueOf(FavoriteDetail) }, sortOrder);
		try {
			List result = new ArrayList();
			if (cursor.moveToFirst()) {
				do {
					String itemID = Long.toString(cursor.getLong(0));
					String name = cursor.getString(1);
					String photoURI = cursor.getString(2);
					ContactInfo contactInfo = new ContactInfo(itemID, name, null, photoURI);
					result.add(contactInfo);
				} while (cursor.moveToNext());
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * データーベースからグループごとのリンギングトーンを取得する。
	 * 
	 * @param groupId
	 * @return
	 */
	public String getGroupRingtone(String groupId) {
		AppLog.logDebugWithArgs("called.", groupId);
		SQLiteDatabase sqldb = DialerDatabaseHelper.getInstance().getReadableDatabase();
		try {
			Cursor cursor = sqldb.rawQuery("SELECT custom_ringtone FROM group_extra "
					+ "WHERE group_id = ?;", new String[] { groupId });
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				} else {
					return null;
				}
			} finally {
				cursor.close();
			}

		} finally {
			sqldb.close();
		}
	}

	/**
	 * Like getStarredContacts but returns only String ids, in provider order.
	 */
	public ArrayList getStarredIds() {
		ArrayList result = new ArrayList();
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID }, Contacts.STARRED + "=?",
				new String[] { String.valueOf(1) }, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String contactId = cursor.getString(0);
					result.add(contactId);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * グループを削除する。
	 * 
	 * @param groupId
	 */
	public void deleteGroup(String groupId) {
		AppLog.logDebugWithArgs("called.", groupId);
		// Removes the provider group first, then its row in the local extras table.
		Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, Long.parseLong(groupId));
		int result = context.getContentResolver().delete(uri, null, null);
		AppLog.logDebugWithArgs("result :", result);
		GroupExtraDao.getInstance().delete(groupId);
	}

	/**
	 * キーワードで連絡先を検索する。
	 * 
	 * @param keyword
	 * @return
	 */
	public List searchContacts(String keyword) {
		AppLog.logDebugWithArgs("called.", keyword);
		// When debug logging is on, the call stack is logged to show who started the search.
		if (AppLog.isDebugLoggable()) {
			DebugLog.logStackTrace();
		}
		// Passing null as the group filter searches every contact.
		return queryContacts(keyword, null);
	}

	/**
	 * 連絡先のすべての属性を取得する。
	 * 
	 * @param contactId
	 * @return
	 */
	public DetailContactData loadContact(String contactId) {
		AppLog.logDebugWithArgs("called.", contactId);
		DetailContactData contact = new DetailContactData(contactId);
		loadRawContact(contact);
		loadContactInfo(contact);
		List phones = getPhones(contactId);
		contact.getPhoneNumbers().addAll(phones);
		List emails = getEmails(contactId);
		contact.getEmails().addAll(emails);
		return contact;
	}

	/**
	 * 連絡先の全電話番号を取得する。ソートは電話番号のIDが昇順。
	 * 
	 * @param contactId
	 * @return
	 */
	public List getPhones(String contactId) {
		// Ordering by _ID ascending puts the oldest phone row first.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Data._ID, Phone.IS_PRIMARY, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Data.CONTACT_ID + "=?", new String[] { contactId }, Data._ID + " ASC");
		try {
			List result = new ArrayList();
			if (cursor.moveToFirst()) {
				do {
					PhoneEntry phone = readPhoneData(cursor);
					result.add(phone);
				} while (cursor.moveToNext());
			}
			// Fills in callKbn from the local table before the list is returned.
			loadPhoneExtras(contactId, result);
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 連絡先の全メールアドレスを取得する。ソートはメールアドレスのIDが昇順。
	 * 
	 * @param contactId
	 * @return
	 */
	public List getEmails(String contactId) {
		Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
				new String[] { Data._ID, Email.IS_PRIMARY, Email.ADDRESS, Email.TYPE, Email.LABEL },
				Data.CONTACT_ID + "=?", new String[] { contactId }, Data._ID + " ASC");
		try {
			List result = new ArrayList();
			if (cursor.moveToFirst()) {
				do {
					EmailEntry email = readEmailData(cursor);
					result.add(email);
				} while (cursor.moveToNext());
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 連絡先のフォトを取得する。
	 * 
	 * @param contactId
	 * @return
	 */
	public Bitmap getContactPhoto(String contactId) {
		// Returns null when the contact has no photo or the stream cannot be decoded.
		Bitmap photo = null;
		long id = Long.parseLong(contactId);
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		// With this overload the provider returns the contact's thumbnail-size photo, or null when
		// there is none.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

		try {
			if (input != null) {
				photo = BitmapFactory.decodeStream(input);
			}
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
		}
		return photo;
	}

	/**
	 * スター付き(よく使う)連絡先かを確認する。
	 * 
	 * @param contactId
	 * @return
	 */
	public boolean isStarred(String contactId) {
		ContentResolver cr = context.getContentResolver();
		int FavoriteDetail = 1; // よく使う項目
		String where = Contacts.STARRED + "=?" + " AND " + Contacts._ID + "=? ";
		String[] columns = new String[] { Contacts._ID };
		Cursor cursor = cr.query(
				Contacts.CONTENT_URI,
				columns,
				where,
				new String[] { String.valueOf(FavoriteDetail), contactId }, null);
		try {
			// True only when the contact exists and is starred; an unknown id counts as not
			// starred.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 連絡先を削除する。
	 * 
	 * @param contactId
	 */
	public void deleteContact(String contactId) {
		// The id is parsed first, so a non-numeric contactId throws NumberFormatException before
		// anything is deleted.
		Uri uri = ContentUris
				.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
		context.getContentResolver().delete(uri, Contacts._ID + "=" + contactId, null);
	}
}
