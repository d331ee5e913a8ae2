/*
 * Entry of the contact list, of one of three kinds set by the constructor. Type 1 is a contact
 * with a sort key, type 2 wraps a view with an empty sort key and no name, and type 0 is a
 * name-only entry whose sort key is the name itself. Items are ordered by name through
 * ContactComparator first, and then by sort key.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.view.View;

/**
 * 連絡先を保持する
 */
public class ContactItem implements Comparable {
    String name;
    String sortKey;
    ContactInfo contact;
    int type;
    View view;

    public ContactItem(ContactInfo contact, String sortKey, String name) {
        this.contact = contact;
        this.sortKey = sortKey;
        this.name = name;
        this.type = 1;
    }
    
    public ContactItem(View view) {
        this.type = 2;
        this.sortKey = "";
        this.view = view;
    }

    public ContactItem(String name) {
        this.name = name;
        this.type = 0;
        this.sortKey = name;
    }

    public int compareItems(ContactItem other) {
        ContactComparator c = new ContactComparator();
        int comp = c.compareNames(this.name, other.name);
        if (comp == 0) {
            // Example: names "sato" and "Sato" compare equal, ignoring case, so sort keys "a" and
            // "b" decide, and "a" comes first; this second comparison is case-sensitive.
            return this.sortKey.compareTo(other.sortKey); // sort key で比較する。
        }
        return comp;
    }

    /**
     * @return the contact
     */
    public ContactInfo getContact() {
        return contact;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the sortKey
     */
    public String getSortKey() {
        return sortKey;
    }

    @Override
    public int compareTo(Object o) {
        ContactItem other = (ContactItem) o;
        return compareItems(other);
    }

    public int getType() {
        return type;
    }

    /**
     * @return the view
     */
    public View getView() {
        return view;
    }

    @Override
    public String toString() {
        return "ContactItem[" + type + "," + name + "," + contact + "]";
    }

}
