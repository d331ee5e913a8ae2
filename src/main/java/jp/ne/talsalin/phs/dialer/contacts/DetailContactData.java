/*
 * Holds one contact's details in plain fields with getters only, so values are filled by direct
 * field access from this package or a subclass. The phone and email lists start empty, which lets
 * callers such as getPrimaryPhone test size() without a null check. The getters return the live
 * lists, not copies, so edits through them change this object.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 連絡先の詳細情報構造体.
 * 
 */
public class DetailContactData implements Serializable {
    /**
     * Serializable, so every field, including the PhoneEntry and EmailEntry held in the lists, must
     * be serializable for an instance to be serialized.
     */
    protected String contactId;
    protected String displayName;
    protected String phoneticName;
    protected String familyName;
    protected String givenName;
    protected String nickname;
    protected String company;
    protected boolean starred;
    protected String rawContactId;
    protected String accountType;
    protected String accountName;
    protected String photoUri;
    protected String ringtone;
    /**
     * Entries are added to this list in place. ContactUtils treats index 0 as the fallback primary
     * number.
     */
    protected List<PhoneEntry> phoneNumbers = new ArrayList<PhoneEntry>();
    protected List<EmailEntry> emails = new ArrayList<EmailEntry>();
    protected String jobTitle;

    /**
     * Constructor.
     * 
     * @param contactId 連絡先ID
     */
    public DetailContactData(String contactId) {
        this.contactId = contactId;
    }

    /**
     * @return contactId
     */
    public String getContactId() {
        return contactId;
    }

    /**
     * @return displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return phoneticName
     */
    public String getPhoneticName() {
        return phoneticName;
    }

    /**
     * @return familyName
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * @return givenName
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * @return nickName
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @return company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return starred
     */
    public boolean isStarred() {
        return starred;
    }

    /**
     * @return photoUri
     */
    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * @return ringtone
     */
    public String getRingtone() {
        return ringtone;
    }

    /**
     * @return phoneNumbers
     */
    public List<PhoneEntry> getPhoneNumbers() {
        // Returns the stored list itself, so adding or removing entries changes this contact's
        // data.
        return phoneNumbers;
    }

    /**
     * @return emails
     */
    public List<EmailEntry> getEmails() {
        return emails;
    }

    /**
     * for debug.
     */
    @Override
    public String toString() {
        // Lists ID, display name, given and family names, then phones and emails. Other fields are
        // left out.
        StringBuilder builder = new StringBuilder();
        builder.append("DetailContactData[");
        builder.append(contactId);
        builder.append(",");
        builder.append(displayName);
        builder.append(",");
        builder.append(givenName);
        builder.append(",");
        builder.append(familyName);
        builder.append(",");
        builder.append(",phone");
        // Appends the list's toString, which prints each PhoneEntry through its own toString.
        builder.append(phoneNumbers);
        builder.append(",email");
        builder.append(emails);
        builder.append("]");
        return builder.toString();
    }

}
