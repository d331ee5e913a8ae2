/*
 * Shared helpers for the contacts tabs and list. They turn names into kana-row section labels,
 * build the tab list and the labelled row list the adapter shows, and pick a contact's primary
 * phone number or email. They also look up account icons and add numbers to the reject list, which
 * has a limit and checks for duplicates. Contact data comes from the ContactManager singleton, and
 * reject entries come from the RejectListDao singleton.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.RejectData;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 連絡先タブ/リスト表示に関する共通クラス.
 * 
 */
public class ContactUtils {
    /**
     * The ten kana row heads, "A" for Latin letters and "#" for everything else. These are exactly
     * the characters toKanaRow returns.
     */
    public static final String[] SECTION_HEADERS = new String[] { "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ", "A", "#" };

    /**
     * カタカナをひらがなに変換.
     * 
     * @param c カタカナ
     * @return ひらがな
     */
    public static char toHiragana(char c) {
        // Katakana from 0x30A1 to 0x30F3 shift by a fixed offset into the matching hiragana; for
        // example 0x30AB becomes 0x304B. Characters outside that range, such as Latin letters or
        // the long vowel mark, come back unchanged.
        if (c >= 0x30A1 && c <= 0x30F3) {
            return (char) (c - 0x30A1 + 0x3041);
        }

        return c;
    }

    /**
     * アカウントのアイコンを取得する.
     * 
     * @param account Account
     * @param context Context
     * @return アイコン
     */
    public static Drawable getAccountIcon(Account account, Context context) {
        // Finds the authenticator whose type equals the account's type and loads its icon from
        // that authenticator's package. It returns null when the account is null or no
        // authenticator matches.
        Drawable icon = null;
        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            AuthenticatorDescription authenType[] = manager.getAuthenticatorTypes();
            for (AuthenticatorDescription a : authenType) {
                if (a.type.equals(account.type)) {
                    icon = context.getPackageManager().getDrawable(a.packageName, a.iconId, null);
                    break;
                }
            }
        }
        return icon;
    }

    /**
     * 指定タイプのアカウントのアイコンを取得する.
     * 
     * @param accounts アカウント一覧
     * @param type アカウントタイプ
     * @param context Context
     * @return アイコン
     */
    public static Drawable getAccountIconForType(Account[] accounts, String type, Context context) {
        // Only the type of the found account is used below, so which of several matching accounts
        // is kept makes no difference. No match yields null.
        Account account = null;
        for (Account c : accounts) {
            if (c.type.equals(type)) {
                account = c;
            }
        }
        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            AuthenticatorDescription authenType[] = manager.getAuthenticatorTypes();
            for (AuthenticatorDescription a : authenType) {
                if (a.type.equals(account.type)) {
                    return context.getPackageManager().getDrawable(a.packageName, a.iconId, null);
                }
            }
        }
        return null;
    }

    /**
     * 連絡先保持の電話から主要な電話番号を取得する.
     * 
     * @param contactId　連絡先ID
     * @return 主要な電話（無いなら先頭の電話）
     */
    public static String getPrimaryPhone(String contactId) {
        // The first number is the fallback, and the first entry flagged primary wins. For example,
        // numbers [a, b(primary)] give b, and [a, b] give a. The result is null when the contact
        // can't be loaded or has no numbers.
        String primaryNumber = null;
        
        DetailContactData contactData = ContactManager.getInstance().loadContact(contactId);
        if (contactData != null && contactData.getPhoneNumbers().size() != 0) {
            primaryNumber = contactData.getPhoneNumbers().get(0).number;
            for (int i = 0; i < contactData.getPhoneNumbers().size(); i++) {
                if (contactData.getPhoneNumbers().get(i).primary) {
                    return contactData.getPhoneNumbers().get(i).number;
                }
            }
        }
        return primaryNumber;
    }

    /**
     * 1文字でセクションに変換する.
     * 
     * @param c ContactInfo
     * @return セクション文字
     */
    public static String getSectionLabel(ContactInfo c) {
        // Prefers the phonetic name, then the display name. When both are null, a space is used,
        // which falls through to "#". For example, phonetic name "カトウ" takes 'カ', turns it into
        // 'か', and that row head gives "か".
        String name = c.getPhoneticName();
        String displayName = c.getDisplayName();

        if (name == null && displayName == null) {
            name = " ";
        }
        else if (name == null) {
            name = displayName;
        }
        return Character.toString(ContactUtils.toKanaRow(ContactUtils.toHiragana(name.charAt(0))));
    }

    /**
     * 分類タブを生成する.
     * 
     * @param context Context
     * @param groups グループ一覧
     * @return 分類タブリスト
     */
    public static List buildTabs(Context context, List groups) {
        // Builds an "all" tab holding every contact ID, one tab per group in the given order, and
        // a final "other" tab. A group with no membership entry gets an empty list. The other tab
        // starts as a copy of all IDs, so removing group members from it leaves the all tab
        // intact. For example, contacts [1,2,3] and group G with [2] give all [1,2,3], G [2] and
        // other [1,3].
        Map groupMemberships = ContactManager.getInstance().getGroupMemberships();
        List contacts = ContactManager.getInstance().getContactIds();

        List tabItems = new ArrayList();
        List otherList = new ArrayList(contacts);
        TabItem allTab = new TabItem("all", context.getString(R.string.contacts_tab_all));
        allTab.setItems(contacts);
        tabItems.add(allTab);

        GroupData group = null;
        for (int i = 0; i < groups.size(); i++) {
            group = (GroupData)groups.get(i);
            TabItem groupTab = new TabItem(group);
            List members = (List)groupMemberships.get(group.getId());
            if (members == null) {
                members = Collections.emptyList();
            }
            groupTab.setItems(members);
            tabItems.add(groupTab);
            String id = null;
            for (int k = 0; k < members.size(); k++) {
                id = (String)members.get(k);
                // remove(Object) drops one occurrence per call. A contact in several groups is
                // simply not found after the first removal.
                otherList.remove(id);
            }
        }

        TabItem otherTab = new TabItem("other", context.getString(R.string.contacts_tab_other));
        otherTab.setItems(otherList);
        tabItems.add(otherTab);

        return tabItems;
    }

    /**
     * インデックス付きの項目一覧を生成する.
     * 
     * @param contacts 元項目一覧
     * @return インデックス付きの項目一覧
     */
    public static List buildIndexEntries(List contacts) {
        // Wraps each contact with its sort key (phonetic name, else display name) and section
        // label, then sorts by ContactItem's natural order.
        List result = new ArrayList();
        ContactInfo contact = null;
        for (int i = 0; i < contacts.size(); i++) {
            contact = (ContactInfo)contacts.get(i);
            String sortKey = contact.getPhoneticName();
            String displayName = contact.getDisplayName();

            if (sortKey == null) {
                sortKey = displayName;
            }
            String section = getSectionLabel(contact);

            ContactItem contactItem = new ContactItem(contact, sortKey, section);
            result.add(contactItem);
        }
        Collections.sort(result);
        // After sorting, a label row is inserted before each item whose getName value differs from
        // the previous one. previous() steps back over the item, add() inserts the label before
        // it, and the next next() returns the same item, which now matches lastkey. For example,
        // names [あ, あ, か] become [label あ, item, item, label か, item]. A name that shows up in two
        // separate runs gets two labels.
        ListIterator li = result.listIterator();

        String lastkey = "";

        while (li.hasNext()) {
            ContactItem contactItem = (ContactItem)li.next();
            if (!lastkey.equals(contactItem.getName())) {
                li.previous();
                li.add(new ContactItem(contactItem.getName()));
                lastkey = contactItem.getName();
            }
        }
        return result;
    }
    
    /**
     * Adds every number of the contact to the reject list, stopping at the first that can't be
     * added. A contact with no numbers also gives false.
     */
    public static boolean addRejectNumbers(String contactId, Context context) {
        boolean register = false;
        for (PhoneEntry phone : ContactManager.getInstance().loadContact(contactId).getPhoneNumbers()) {
            register = addRejectNumber(phone.number, context);
            if (!register)
                break;
        }
        return register;
    }

    /**
     * 着信拒否用番号の追加（「+」「-」等の記号を除く）
     * 
     * @return boolean 追加OK = true、追加NG = false
     */
    public static boolean addRejectNumber(String rejectNumber, Context context) {
        // Returns false on an empty stripped number, on a full list (with a toast) and on a match
        // with a stored entry (with a toast). Otherwise it stores the stripped number and returns
        // true. Characters not in the strip list, such as "*" and "#", stay in the number.
        AppLog.logDebug("called.");

        // 余分な記号削除
        rejectNumber = rejectNumber.replace("+","");
        rejectNumber = rejectNumber.replace("-","");
        rejectNumber = rejectNumber.replace("/","");
        rejectNumber = rejectNumber.replace(")","");
        rejectNumber = rejectNumber.replace("(","");
        rejectNumber = rejectNumber.replace(" ","");
        rejectNumber = rejectNumber.replace(";","");
        rejectNumber = rejectNumber.replace(",","");
        rejectNumber = rejectNumber.replace(".","");
        rejectNumber = rejectNumber.replace("P","");
        rejectNumber = rejectNumber.replace("N","");
        
        // 空チェック                 
        if(rejectNumber.length() == 0) {
            return false;
        }

        // 一覧取得
        List rejectList = RejectListDao.getInstance().getAll();
        
        // 拒否件数チェック                 
        if(rejectList.size() >= 20) {
            String overcount = context.getString(R.string.reject_overcount);
            DialogUtil.showToast(context, overcount);
            return false;
        }

        // 重複チェック                 
        boolean unique = true;

        // A "*" in a stored entry matches any run of characters, e.g. stored "0312*" matches
        // "03123456". Every other character in an entry matches only itself.
        for (Object entry : rejectList) {
            RejectData rejectData = (RejectData) entry;
            // 正規表現によるチェック
            if (rejectNumber.matches(Pattern.quote(rejectData.getMessage()).replace("*", "\\E.*\\Q"))) {
                unique = false;
                break;
            }
            // 完全一致チェック
            if (rejectNumber.equals(rejectData.getMessage())) {
                unique = false;
                break;
            }
        }
        
        if (!unique) {
            String overlap = context.getString(R.string.reject_overlap);
            DialogUtil.showToast(context, overlap);
            return false;
        } else {
            RejectData rejectData = new RejectData(rejectNumber);
            RejectListDao.getInstance().insert(rejectData);
            return true;
        }
    }
    
    /**
     * accountTypeの有無をチェックする.
     * 
     * @param accounts 
     * @return true=accountTypeが存在する、false=存在しない
     */
    public static boolean hasAccountType(Account[] accounts, String accountType) {
        boolean retStatus = false;
        
        for (Account a : accounts) {
            if(a.type.equals(accountType)) {
                retStatus = true;
                break;
            }
        }
        return retStatus;
    }
    
    /**
     * 端末にあるアカウントのリストを取得する.
     * 
     * @param context
     * @return アカウントリスト
     */
    public static Account[] getAccounts(Context context) {
        // Logs each account's type and name at debug level before returning the array.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account a : accounts) {
            AppLog.logDebugWithArgs("account :", a.type, a.name);
        }
        return accounts;
    }
    
    /**
     * Maps a hiragana to its row head: small and voiced kana join their base row in the あ, か, さ,
     * た, は and や rows. Anything else is lowercased, and ASCII 'a' to 'z' become 'A' while all
     * other characters become '#'. For example, 'B' becomes 'b' (98) and then 'A', while '1', a
     * full-width letter or katakana passed in directly become '#'. Callers run toHiragana first.
     */
    static char toKanaRow(char c) {
        if ("あいうえおぁぃぅぇぉ".indexOf(c) >= 0)  { //あ行 
            c = 0x3042;
        }
        else if ("かきくけこがぎぐげご".indexOf(c) >= 0)  { //か行 
            c = 0x304B;
        }
        else if ("さしすせそざじずぜぞ".indexOf(c) >= 0)  { //さ行 
            c = 0x3055;
        }
        else if ("たちつてとだぢづでど".indexOf(c) >= 0)  { //た行 
            c = 0x305F;
        }
        else if ("なにぬねの".indexOf(c) >= 0)  { //な行 
            c = 0x306A;
        }
        else if ("はひふへほばびぶべぼぱぴぷぺぽ".indexOf(c) >= 0)  { //は行 
            c = 0x306F;
        }
        else if ("まみむめも".indexOf(c) >= 0)  { //ま行 
            c = 0x307E;
        }
        else if ("やゆよゃゅょ".indexOf(c) >= 0)  { //や行 
            c = 0x3084;
        }
        else if ("らりるれろ".indexOf(c) >= 0)  { //ら行 
            c = 0x3089;
        }
        else if ("わをん".indexOf(c) >= 0)  { //わ行 
            c = 0x308F;
        }
        else {             
            c = Character.toLowerCase(c);
            if(c >= 97 && c <= 122) {
                c = 65; //A to Z 
            }
            else {
                c = 35; //# 
            }
        }
        return c;
    }
    
    /**
     * 連絡先保持のメールから主要なメールを取得する.
     * 
     * @param contactId　連絡先ID
     * @return 主要なメール（無いなら先頭のメール）
     */
    public static String getPrimaryEmail(String contactId) {
        // Same choice as getPrimaryPhone, applied to emails: the first address flagged primary,
        // else the first address, else null.
        String primaryEmail = null;
        
        // load from DB
        DetailContactData contactData = ContactManager.getInstance().loadContact(contactId);
        if (contactData != null && contactData.getEmails().size() != 0) {
            primaryEmail = contactData.getEmails().get(0).address;
            for (int i = 0; i < contactData.getEmails().size(); i++) {
                if (contactData.getEmails().get(i).primary) {
                    return contactData.getEmails().get(i).address;
                }
            }
        }
        return primaryEmail;
    }
}
