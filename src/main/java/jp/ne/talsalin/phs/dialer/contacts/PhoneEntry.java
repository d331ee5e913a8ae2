/*
 * Holds one phone number of a contact as a serializable value, with its data id, primary flag,
 * type, label and 3G call flag; toString leaves out the label.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import java.io.Serializable;

/**
 * 連絡先の電話番号1件.
 */
public class PhoneEntry implements Serializable {

	/** データID (Phone._ID) */
	long id;
	String number;
	boolean primary;
	int type;
	String label;
	/** true は 3G で発信する番号 (phone_extra.call_kbn) */
	boolean callKbn;

	@Override
	public String toString() {
		return "PhoneEntry[" + id + "," + number + "," + primary + "," + type + "," + callKbn + "]";
	}
}
