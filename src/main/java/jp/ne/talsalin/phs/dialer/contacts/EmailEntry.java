/*
 * Holds one email address of a contact as a serializable value, with its data id, primary flag,
 * type and label; toString leaves out the label.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import java.io.Serializable;

/**
 * 連絡先のメールアドレス1件.
 */
public class EmailEntry implements Serializable {

	/** データID (Email._ID) */
	long id;
	boolean primary;
	String address;
	int type;
	String label;

	@Override
	public String toString() {
		return "EmailEntry[" + id + "," + address + "," + primary + "," + type + "]";
	}
}
