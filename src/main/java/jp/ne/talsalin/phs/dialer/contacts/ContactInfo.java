/*
 * Plain holder for one contact's summary and its primary number, filled by one of three
 * constructors, each adding fields; fields a constructor does not take stay null, or 0 for
 * phoneDataId. Only getPhoneTypeLabel does any work, turning a type string into a label through
 * the platform's Phone helper.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * 連絡先の概要 (一次電話番号を1件持つ).
 */
public class ContactInfo {

	/** 連絡先ID (Contacts._ID) */
	String id;
	String displayName;
	String number;
	/** 電話番号の種別 (Phone.TYPE の数値の文字列) */
	String type;
	String photoUri;
	String phoneticName;
	String ringtone;
	/**
	 * Custom label, used by getPhoneTypeLabel only when the type is the custom one.
	 */
	String label;
	/** 一次電話番号のデータID (Phone._ID) */
	long phoneDataId;

	public ContactInfo(String id) {
		this.id = id;
	}

	public ContactInfo(String id, String displayName, String number, String photoUri) {
		this.id = id;
		this.displayName = displayName;
		this.number = number;
		this.photoUri = photoUri;
	}

	public ContactInfo(String id, String displayName, String number, String type, String photoUri,
			String phoneticName, String ringtone, String label, long phoneDataId) {
		this(id, displayName, number, photoUri);
		this.type = type;
		this.phoneticName = phoneticName;
		this.ringtone = ringtone;
		this.label = label;
		this.phoneDataId = phoneDataId;
	}

	public String getContactId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public String getPhoneNumber() {
		return number;
	}

	public String getPhoneType() {
		return type;
	}

	public long getPhoneDataId() {
		return phoneDataId;
	}

	public String getRingtone() {
		return ringtone;
	}

	/**
	 * 電話番号の種別名を返す。種別がない (電話番号がない) ときは空文字。
	 */
	public String getPhoneTypeLabel(String type, Context context) {
		if (type == null) {
			return "";
		}
		// The type argument, not the field, is parsed; a string that is not a number throws
		// NumberFormatException.
		return Phone.getTypeLabel(context.getResources(), Integer.parseInt(type), label).toString();
	}

	@Override
	public String toString() {
		return "ContactInfo[" + id + "," + displayName + "," + number + "," + type + "]";
	}
}
