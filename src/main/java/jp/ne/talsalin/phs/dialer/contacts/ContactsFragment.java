/*
 * Shows the device contacts as a list under a row of group tabs, in one of four display modes
 * picked from the launching intent's action: main, select (adding favorites or deleting in bulk),
 * view and pick. onCreateView reads the intent and calls setupViews to wire the list, adapter and
 * search box. onResume then calls refreshTabs, which rebuilds the tabs and calls refreshList,
 * which calls loadItems to query ContactManager and replace the shared items list. onItemClick and
 * onCreateContextMenu read items by list position, so items must be the same list the adapter
 * shows. In main mode on the unfiltered "all" tab, profile rows go at the top and Bluetooth
 * connection callbacks refresh them.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.TabFragment;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.BtConnectionListener;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.ShowProfileActivity;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.CheckableGroup;
import jp.ne.talsalin.phs.dialer.util.CheckedListener;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * 連絡先画面のフラグメント.
 * 
 */
public class ContactsFragment extends TabFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, BtConnectionListener, CheckedListener {
    /** 検索ビュー */
    SearchView searchView;

    /** ルートビュー */
    View rootView;

    /** 最後に選択されたタブ */
    String currentTabKey;

    /** グループタブの一覧 */
    List<TabItem> groupTabs;

    /** アカウント一覧 */
    Account[] accounts;

    /** バックグラウンドの接続先ヘッダービュー */
    View headerView;

    /** バックグラウンドの接続先フッタービュー */
    View footerView;

    /** インデックスリスト */
    IndexableListView listView;

    /** グループリストフラグメントアダプター */
    ContactListAdapter adapter;

    /** 接続先ビューヘルパー */
    ProfileViewHelper profileHelper;

    /** コンタクト監視 */
    ImageLoader imageLoader;

    /** 削除ボタン */
    Button deleteButton;

    /** グループダイアログ */
    GroupDialog groupDialog;

    /** 選択中の連絡先ID */
    String selectedContactId;

    /** アクション */
    String action;

    /** 削除ダイアログ */
    AlertDialog deleteDialog;

    /**
     * Title text that loadItems sets to the name of the tab whose contacts are loaded.
     */
    private TextView titleView;

    /** グループタブが追加されるコンテナ */
    private LinearLayout tabContainer;

    /** グループタブのグループ */
    private CheckableGroup tabGroup = new CheckableGroup();

    /** リストアイテム */
    List<ContactItem> items = new ArrayList<ContactItem>();

    /** 表示モード */
    DisplayMode viewMode = DisplayMode.MAIN;

    /** 通常モード有効 */
    boolean operation = false;

    /** コンタクト有無 */
    boolean hasContacts = true;

    /** 選択ID */
    Set<String> selectedIds = new HashSet<String>();

    /** 電話番号を保持する。 */
    String phoneNumber = "";

    /** EMailを保持する。 */
    String email = "";

    /**
     * Built with a reference to this fragment. It is registered in onCreateView and unregistered
     * in onDestroy only for the delete action, under matching conditions.
     */
    BroadcastReceiver answerReceiver = new AnswerReceiver(this);

    /**
     * グループタブのViewを作成する.
     * 
     * @param item グループタブ
     * @return Viewオブジェクト
     */
    private View createGroupTabView(TabItem item) {
        // Inflated with a null parent, so the layout_* attributes of the group_tab root are
        // ignored until refreshTabs adds the view to tabContainer.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_tab, null);
        DialogUtil.applyTypeface(view);
        ((TextView) view.findViewById(R.id.tvGroupName)).setText(item.getName());

        final TextView tvGroupAccount = ((TextView) view.findViewById(R.id.tvGroupAccount));
        final ImageView ivGroupIcon = ((ImageView) view.findViewById(R.id.ivGroupIcon));

        GroupData groupData = item.getGroup();
        // Falls back to the "no account" label when the tab carries no group, or when its account
        // type is not among the accounts read in setupViews. setupViews must therefore run before
        // any tab view is built.
        if (groupData == null || !ContactUtils.hasAccountType(accounts, groupData.getAccountType())) {
            tvGroupAccount.setText(getActivity().getString(R.string.contacts_no_account));
        } else {
            tvGroupAccount.setText(groupData.getAccountLabel());
            Drawable icon =
                    ContactUtils.getAccountIconForType(accounts, groupData.getAccountType(), getActivity());
            // The account icon lookup can return null; the image view then keeps whatever the
            // layout gives it.
            if (icon != null) {
                ivGroupIcon.setImageDrawable(icon);
            }
        }

        ((TextView) view.findViewById(R.id.tvGroupCount)).setText(Integer.toString(item.getItems().size()));
        return view;
    }

    /**
     * ビューのセットアップを行う.
     */
    private void setupViews() {
        titleView = (TextView) rootView.findViewById(R.id.contacts_title);
        // Accounts are read once per view creation, so the tab labels use this snapshot until the
        // view is created again.
        accounts = ContactUtils.getAccounts(getActivity());

        // Only SELECT turns this on. VIEW and PICK behave like MAIN for list clicks and differ
        // only in what onItemClick does.
        boolean selectMode = false;

        // タイトル
        rootView.findViewById(R.id.ll_contacts_title_1).setVisibility(
                viewMode == DisplayMode.MAIN ? View.VISIBLE : View.GONE);
        // Each title bar belongs to one mode, so in VIEW and PICK both title bars are hidden.
        rootView.findViewById(R.id.ll_contacts_title_2).setVisibility(
                viewMode == DisplayMode.SELECT ? View.VISIBLE : View.GONE);

        // All four buttons share onClick, which dispatches on the view id.
        rootView.findViewById(R.id.contact_add).setOnClickListener(this);
        rootView.findViewById(R.id.contacts_ok).setOnClickListener(this);
        rootView.findViewById(R.id.contacts_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.contact_search).setOnClickListener(this);
        searchView = (SearchView) rootView.findViewById(R.id.contacts_searchView);
        // The search box exists only in SELECT mode. In the other modes it stays hidden, but
        // refreshList still reads its query.
        if (viewMode == DisplayMode.SELECT) {
            // 選択系の場合のみ
            searchView.setVisibility(View.VISIBLE);
            // 検索ボタンは非表示
            searchView.setSubmitButtonEnabled(false);
            // 検索のリスナー登録
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(new FragmentFocusListener(this));
        } else {
            // 選択系以外
            searchView.setVisibility(View.GONE);
        }
        if (viewMode == DisplayMode.SELECT) {
            selectMode = true;
        }

        listView = (IndexableListView) rootView.findViewById(R.id.contacts_list);
        // The adapter receives selectedIds, which onCreateView has already filled from the intent.
        // onClick later passes the same field to finishWithSelection.
        adapter = new ContactListAdapter(getActivity(), selectMode, this.imageLoader);
        adapter.setSelectedTags(selectedIds);
        listView.setAdapter(adapter);

        // In select mode the adapter handles row clicks itself, so this fragment's onItemClick
        // runs only in the other modes. The context menu is registered only outside select mode
        // and only when operation is true.
        if (selectMode) {
            listView.setOnItemClickListener(adapter);
        } else {
            listView.setOnItemClickListener(this);
            if (operation)
                registerForContextMenu(listView);
        }

        // Tabs go into the container with the platform tabs id. Checking a tab in tabGroup calls
        // back into onChecked.
        tabContainer = (LinearLayout) rootView.findViewById(android.R.id.tabs);
        tabGroup.setListener(this);
    }

    /**
     * フルネームがあるときは表示名を、電話番号があるときは電話番号を、電話番号がなくメールアドレスがあるときはメールアドレス、すべてがない場合は
     * 情報が無い旨の表示を行う.
     * 
     * @param itemInfo アイテム情報
     * @param phoneStr 電話番号
     * @param emailStr E-Mail
     * @return 表示名
     */
    String resolveName(ContactInfo itemInfo, String phoneStr, String emailStr) {
        // Picks the first non-empty value in this order: display name, phone, email, then the "no
        // info" string. A null value counts the same as an empty one. For example, an empty name,
        // a null phone and a set email give back the email.
        String title = "";
        if (itemInfo.getDisplayName() != null && !"".equals(itemInfo.getDisplayName())) {
            title = itemInfo.getDisplayName();
        } else if (phoneStr != null && !"".equals(phoneStr)) {
            title = phoneStr;
        } else if (emailStr != null && !"".equals(emailStr)) {
            title = emailStr;
        } else {
            title = getActivity().getString(R.string.contacts_no_info);
        }
        return title;
    }

    /** プロファイルを追加する。 */
    void populateItems(List<ContactItem> items) {
        // Works on the items field, which loadItems has just replaced with the built entries. The
        // parameter is the same list object. The first row is a labelled section item with its
        // name cleared.
        ContactItem item = new ContactItem(getActivity().getString(R.string.contacts_profile_label));
        item.name = null;
        this.items.add(0, item);
        
        // Both profile views are inflated once and reused. Later loads only refresh their info, so
        // repeated tab switches do not create new views.
        if (footerView == null) {
            footerView = profileHelper.createSettingsProfileView();
        } else {
            profileHelper.updateSettingInfo();
        }
        // The footer goes in at index 1 first, and then the header is also inserted at index 1.
        // The final order is label, header, footer, then the contact entries.
        this.items.add(1, new ContactItem(footerView));
        
        if (headerView == null) {
            headerView = profileHelper.createListProfileView();
        } else {
            profileHelper.updateDeviceInfo();
        }
        // Inserting at 1 after the footer pushes the footer down to index 2, so the header ends up
        // directly under the label.
        this.items.add(1, new ContactItem(headerView));

        // 設定の監視をする。
        DialerSettings.getInstance().setBtConnectionListener(this);
        // 点滅を開始する。
        profileHelper.startBlink();
    }

    /**
     * 選択された電話帳の情報を保存してActivityを終了する.
     * 
     * @param selected 選択されたアイテムのID
     */
    void finishWithSelection(Set<String> selected) {
        // In delete mode the selection is only acted on after the yes/no dialog. Every other mode
        // returns the ids to the caller and finishes.
        if ("jp.ne.talsalin.phs.dialer.intent.action.DELETE_CONTACTS".equals(action)) {
            showDeleteConfirm(new DeleteSelectionCallback(this, selected));
        } else {
            // Copied into an ArrayList because the intent extra needs one. The order follows
            // HashSet iteration, so it is not the order of selection.
            ArrayList<String> values = new ArrayList<String>();
            values.addAll(selected);

            Intent intent = new Intent();
            intent.putStringArrayListExtra("jp.ne.talsalin.phs.dialer.intent.extra.CONTACT_ID_LIST", values);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * アイテムを開く.
     * 
     * @param contact 選択された連絡先
     */
    void openContact(ContactInfo contact) {
        // Request code 2 falls to the default branch in onActivityResult, so the viewer's result
        // is ignored. The operation flag is passed on to the viewer.
        Intent intent = IntentFactory.viewContactIntent(contact.getContactId());
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", operation);
        startActivityForResult(intent, 2);
    }

    /**
     * アイテムをロードする.
     * 
     * @param tabItem グループタブ
     * @param filter 検索文字列
     */
    void loadItems(TabItem tabItem, String filter) {
        // The key "all" searches every contact and "other" queries the tab's own items. Any other
        // key is treated as a group.
        String key = tabItem.getId();
        AppLog.logDebugWithArgs("called.", tabItem, filter);

        titleView.setText(tabItem.getName());
        List<ContactInfo> contacts;
        // hasContacts changes only on the "all" tab, and it counts filtered results too. A search
        // with no matches there hides the delete menu item in onPrepareOptionsMenu until a later
        // load finds contacts.
        if (key.equals("all")) {
            // 全アカウントモード
            contacts = ContactManager.getInstance().searchContacts(filter);

            if (contacts.isEmpty()) {
                hasContacts = false;
            } else {
                hasContacts = true;
            }
        } else if (key.equals("other")) {
            // アカウントが設定されていない連絡先モード
            contacts = ContactManager.getInstance().queryContacts(filter, tabItem.getItems());
        } else {
            // グループモード
            contacts = ContactManager.getInstance().queryContacts(filter, tabItem.getItems());
        }

        // Replaces items with a new list and gives that same list to the adapter. Positions in
        // onItemClick and onCreateContextMenu then index what is on screen.
        items = ContactUtils.buildIndexEntries(contacts);
        // Profile rows are added only in MAIN mode, on the "all" tab, with a null filter.
        // refreshList turns an empty query into null, so an empty search box still shows them.
        if (viewMode == DisplayMode.MAIN && key.equals("all") && (filter == null)) {
            // プロファイルを追加する
            populateItems(items);
        }
        adapter.setItems(items);

        // The index is refreshed after the adapter has the new entries, so fast-scroll sections
        // match the new list.
        listView.setFastScrollEnabled(true);
        listView.refreshIndex();

        adapter.notifyDataSetChanged();

        // コンタクトなしの場合
        if (items.isEmpty() == true) {
            rootView.findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);
        } else {
            // コンタクトありの場合
            rootView.findViewById(R.id.tvMessage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onChecked(CheckableGroup group, View checkedView) {
        AppLog.logDebugWithArgs("called.", group.getChecked(), checkedView);
        // The tab's TabItem was stored as its tag in refreshTabs.
        TabItem item = (TabItem) checkedView.getTag();

        // あらかじめ読み込むの処理
        loadItems(item, null);
        // currentTabKey is updated after loading. refreshTabs uses it to mark the same tab again
        // after a rebuild.
        currentTabKey = item.getId();
        listView.setSelection(0);
        // 検索の破棄
        searchView.setQuery(null, false);
    }

    /**
     * The dialog is kept in deleteDialog so that onPause can dismiss it. The given callback
     * handles yes, and DialogUtil.defaultCallback handles no.
     */
    void showDeleteConfirm(Callback callback) {
        // 削除確認ダイアログ
        String title = getString(R.string.contacts_delete_check_title);
        String msg = getString(R.string.contacts_delete_check_message);
        deleteDialog = DialogUtil.showYesNoDialog(getActivity(), title, msg, callback,
                DialogUtil.defaultCallback);
    }

    /** 連絡先のURIを返却する。 */
    void returnContactUri(ContactInfo contact) {
        // Used in PICK mode. It hands back the contact's phone data URI as the result data and
        // finishes the activity.
        ContactManager manager = ContactManager.getInstance();
        Uri contDataUri = manager.getPhoneDataUri(contact);
        // 連絡先のUriを返す。
        Intent intent = new Intent();
        intent.setData(contDataUri);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onReselected() {
        super.onReselected();
        // Returns before the views exist, because refreshTabs needs tabContainer and searchView
        // from setupViews.
        if (created == false)
            return;
        // アカウント選択設定を読み込んで表示する
        refreshTabs();
    }

    /**
     * タブの読み込みを行う.
     */
    void refreshTabs() {
        // Both the container and the group are cleared, so old tab views stay neither on screen
        // nor in the checked group.
        tabContainer.removeAllViews();
        tabGroup.clear();

        List<GroupData> items = ContactManager.getInstance().loadAllGroups();
        // Tabs are rebuilt from a fresh load of all groups each time, so group edits show on the
        // next resume or reselect.
        groupTabs = ContactUtils.buildTabs(getActivity(), items);

        for (TabItem item : groupTabs) {
            AppLog.logDebugWithArgs("tab :", item);
            View v = createGroupTabView(item);
            v.setTag(item);
            // A null currentTabKey matches no id, so on the first build no view is marked here.
            if (item.getId().equals(currentTabKey)) {
                v.setSelected(true);
            }
            v.setOnClickListener(tabGroup);
            tabGroup.add(v);
            tabContainer.addView(v);
        }

        // The first tab is chosen when no tab has been picked yet, or the picked group is gone.
        // Otherwise the earlier choice is kept.
        if (tabGroup.getChecked() == null) {
            // まだタブの選択がされていないときは最初のタブを選択状態にする
            tabGroup.checkFirst();
        }

        refreshList();
    }

    /** リストを更新する */
    void refreshList() {
        // Null when there are no tabs. Nothing is loaded then, and the list keeps its previous
        // items.
        View v = tabGroup.getChecked();
        if (v != null) {
            TabItem item = (TabItem) v.getTag();
            CharSequence filter = searchView.getQuery();
            // TextUtils.isEmpty treats null and "" alike, so both load unfiltered.
            if (TextUtils.isEmpty(filter)) {
                loadItems(item, null);
            } else {
                loadItems(item, filter.toString());
            }
        }
    }

    // ////////////////////////////////////////////////
    // 状態遷移コールバックインターフェイス実装

    @Override
    public void onDisconnected() {
        // Connection callbacks can arrive before the profile rows have been built. Until then
        // there is nothing to refresh.
        if ((headerView == null) || (profileHelper == null))
            return;
        profileHelper.refresh();
    }

    @Override
    public void onConnected() {
        if ((headerView == null) || (profileHelper == null))
            return;
        profileHelper.refresh();
    }

    // ////////////////////////////////////////////////
    // LifeCycle
    
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);

        // Only request code 11 is handled: the picked ringtone URI goes to groupDialog, which the
        // group-add menu item sets. Codes 1, 2 and 3 used by this fragment fall to default.
        switch (reqCode) {
            case 11:
                if (resCode == Activity.RESULT_OK) {
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    groupDialog.setRingtoneUri(uri);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        AppLog.logDebugWithArgs("called.", v);
        switch (v.getId()) {
            // In delete mode this becomes the delete button, and finishWithSelection asks for
            // confirmation before acting.
            case R.id.contacts_ok: // 選択ボタンがタップされた
                AppLog.logDebugWithArgs("selected :", selectedIds);
                finishWithSelection(selectedIds);
                break;
            case R.id.contacts_cancel:
                getActivity().finish();
                break;
            case R.id.contact_search: // 電話帳検索ボタン
                // Searching opens a separate activity with the focus extra set to true, rather
                // than using this fragment's search box.
                Intent intent = new Intent(getActivity(), ContactSearchActivity.class);
                intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.FOCUS", true);
                intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.SEARCH_CONTACTS");
                startActivity(intent);
                break;
            case R.id.contact_add: // 連絡先追加ボタン
                // Opens the system contact insert screen. Request code 3 is not handled in
                // onActivityResult.
                intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(intent, 3);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // phoneNumber, email and selectedContactId were set by onCreateContextMenu for the
        // long-pressed row. This method depends on that call having run first.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.menu_contacts_p_phs: // PHSで発信する。
                // A PHS call needs a Bluetooth connection and no call already in progress.
                // Otherwise a toast explains why, and the item still counts as processed.
                if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED) {
                    DialogUtil.showToast(getActivity(), getString(R.string.bt_not_connected));
                } else if (PhoneCallHelper.isInCall(getActivity())) {
                    DialogUtil.showToast(getActivity(), getString(R.string.competition_message));
                } else {
                    CallController.getInstance().dialCall(phoneNumber, false);
                }
                processed = true;
                break;
            case R.id.menu_contacts_p_3g: // 3Gで電話をかける。
                startActivity(IntentFactory.callIntent(phoneNumber));
                processed = true;
                break;
            case R.id.menu_contacts_p_dial: // ダイアルへ発信をする。
                startActivity(IntentFactory.dialIntent(getActivity(), phoneNumber));
                processed = true;
                break;
            case R.id.menu_contacts_p_sms: // SMS送信をする。
                startActivity(IntentFactory.smsIntent(phoneNumber));
                processed = true;
                break;
            case R.id.menu_contacts_p_email: // メール送信をする。
                startActivity(IntentFactory.emailIntent(email));
                processed = true;
                break;
            case R.id.menu_contacts_p_register_favorite: // よくかける番号に登録する。
                ContactManager.getInstance().setStarred(selectedContactId, true);
                DialogUtil.showToast(getActivity(), getString(R.string.register_favorite_message));
                processed = true;
                break;
            case R.id.menu_contacts_p_edit_contacts: // 編集する。
                // The contact id is parsed as a long. An id that is not numeric would throw
                // NumberFormatException here.
                Uri contactEntryUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(selectedContactId));
                startActivity(new Intent(Intent.ACTION_EDIT, contactEntryUri));
                processed = true;
                break;
            case R.id.menu_contacts_p_delete_contacts: // 連絡先の削除をする。
                // Deletes only the long-pressed contact, unlike the bulk path in
                // finishWithSelection.
                showDeleteConfirm(new DeleteFragmentCallback(this));
                processed = true;
                break;
            case R.id.menu_contacts_p_reject_contacts: // 拒否設定をする。
                // The toast appears only when every number was added, so a contact with no
                // numbers gets no toast.
                if (ContactUtils.addRejectNumbers(selectedContactId, getActivity().getApplicationContext()))
                    DialogUtil
                            .showToast(getActivity(), getString(R.string.reject_contacts_message));
                processed = true;
                break;
        }
        // Items not handled here are passed to the superclass.
        if (processed == true)
            return processed;
        else
            return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu is inflated before super, so any items super adds come after this menu's items.
        inflater.inflate(R.menu.contacts_p_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem phs = menu.findItem(R.id.menu_contacts_p_phs);
        MenuItem threeG = menu.findItem(R.id.menu_contacts_p_3g);
        MenuItem dial = menu.findItem(R.id.menu_contacts_p_dial);
        MenuItem sms = menu.findItem(R.id.menu_contacts_p_sms);
        MenuItem emailItem = menu.findItem(R.id.menu_contacts_p_email);
        MenuItem reject_contacts = menu.findItem(R.id.menu_contacts_p_reject_contacts);
        MenuItem register_favorite = menu.findItem(R.id.menu_contacts_p_register_favorite);

        // The position indexes items directly, and this relies on the list having no header views.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        ContactItem contactItem = (ContactItem) items.get(index);

        // Type 1 rows are contacts. Any other row, such as the profile rows, gets every menu item
        // hidden.
        if (contactItem.getType() == 1) {
            ContactInfo contact = contactItem.contact;
            selectedContactId = contact.getContactId();
            phoneNumber = ContactUtils.getPrimaryPhone(selectedContactId);
            email = ContactUtils.getPrimaryEmail(selectedContactId);
            // Without a primary phone, all phone-based actions and reject are hidden. Without an
            // email, the email item is hidden. A contact that is already starred loses the
            // favorite item. Edit and delete are always shown.
            if (phoneNumber == null) {
                phs.setVisible(false);
                threeG.setVisible(false);
                dial.setVisible(false);
                sms.setVisible(false);
                reject_contacts.setVisible(false);
            }
            if (email == null) {
                emailItem.setVisible(false);
            }
            if (ContactManager.getInstance().isStarred(selectedContactId)) {
                register_favorite.setVisible(false);
            }
            // For example, a contact with no name but with a primary phone gets that phone number
            // as the menu header.
            String displayName = resolveName(contact, phoneNumber, email);
            menu.setHeaderTitle(displayName);
        } else {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLog.logDebugWithArgs("called.");
        // Not attached to the container, because the fragment framework adds the returned view
        // itself.
        this.rootView = inflater.inflate(R.layout.contacts_main, container, false);
        // フォントを設定する。
        DialogUtil.applyTypeface(rootView);
        // インテントのアクションから表示形式を決定
        Intent intent = getActivity().getIntent();
        action = intent.getAction();
        // The intent action sets the mode: ADD_FAVORITE and DELETE_CONTACTS give SELECT, VIEW
        // gives VIEW, and GET_CONTENT gives PICK. Any other action, including none, stays MAIN.
        if ("jp.ne.talsalin.phs.dialer.intent.action.ADD_FAVORITE".equals(action)) {
            viewMode = DisplayMode.SELECT;
        } else if ("jp.ne.talsalin.phs.dialer.intent.action.DELETE_CONTACTS".equals(action)) {
            ((TextView) rootView.findViewById(R.id.contacts_title_2))
                    .setText(R.string.contacts_delete_title);
            // 決定ボタンを削除ボタンにする
            deleteButton = (Button) rootView.findViewById(R.id.contacts_ok);
            deleteButton.setText(R.string.button_contacts_delete);
            // The delete button starts disabled. This method does not enable it.
            deleteButton.setEnabled(false);

            // 着信応答の通知を受け取る
            IntentFilter filter = new IntentFilter(Intent.ACTION_ANSWER);
            // Registered only for the delete action. onDestroy unregisters under the same
            // condition, because unregistering a receiver that was never registered throws
            // IllegalArgumentException. From Android 13 the receiver is kept to this app's broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(answerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(answerReceiver, filter);
            }

            viewMode = DisplayMode.SELECT;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            viewMode = DisplayMode.VIEW;
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            viewMode = DisplayMode.PICK;
        }

        // Defaults to true. The delete screen opened from the options menu passes false, so that
        // screen gets neither a context menu nor the options menu.
        operation = getActivity().getIntent().getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true);
        // パラメータ取得
        ArrayList<String> contactIds = getActivity().getIntent()
                .getStringArrayListExtra("jp.ne.talsalin.phs.dialer.intent.extra.CONTACT_ID_LIST");
        // Ids passed by the caller start out selected in the adapter.
        if (contactIds != null) {
            this.selectedIds.addAll(contactIds);
        }
        // リスナ定義
        imageLoader = new ImageLoader(getActivity());
        profileHelper = new ProfileViewHelper(getActivity());
        // setupViews runs last because it uses imageLoader for the adapter and reads the viewMode
        // and operation set above.
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // レシーバーは削除モードでのみ登録される
        if (viewMode == DisplayMode.SELECT
                && "jp.ne.talsalin.phs.dialer.intent.action.DELETE_CONTACTS".equals(action)) {
            // The delete action always sets SELECT, so this condition holds exactly when the
            // receiver was registered.
            getActivity().unregisterReceiver(answerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AppLog.logDebugWithArgs("called.", position, id);
        // The position indexes the same list the adapter holds. A type 2 row is a profile row and
        // opens the profile screen, while other non-contact rows do nothing.
        ContactItem item = (ContactItem) items.get(position);
        if (item.getType() == 1) {
            if (viewMode == DisplayMode.PICK) {
                returnContactUri(item.getContact());
            } else {
                openContact(item.getContact());
            }
        } else if (item.getType() == 2) {
            // プロファイルが押された場合、プロファイル設定に遷移する。
            Intent intent = new Intent(getActivity(), ShowProfileActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        AppLog.logDebugWithArgs("called.", item);
        // When this tab is not current, false is returned without calling the superclass.
        if (isCurrentTab()) {
            switch (item.getItemId()) {
                case R.id.menu_profile: // プロファイル
                    Intent intent = new Intent(getActivity(), ShowProfileActivity.class);
                    startActivity(intent);
                    ret = true;
                    break;
                case R.id.menu_groupadd: // グループ作成
                    // The dialog is kept in a field so that onActivityResult can pass it a
                    // ringtone and onPause and onResume can close it. RefreshCallback runs after
                    // the dialog finishes.
                    groupDialog = new GroupDialog(this);
                    groupDialog.setCallback(new RefreshCallback(this));
                    groupDialog.show();
                    ret = true;
                    break;
                case R.id.menu_groupedit: // グループ設定
                    intent = new Intent(getActivity(), GroupEditActivity.class);
                    intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.EDIT_GROUP");
                    startActivity(intent);
                    ret = true;
                    break;
                case R.id.menu_contacts_delete: // 連絡先削除
                    intent = new Intent(getActivity(), ContactsActivity.class);
                    intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", false);
                    // Relaunches the contacts activity in delete mode with operation false.
                    // Request code 1 is not handled in onActivityResult.
                    intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.DELETE_CONTACTS");
                    startActivityForResult(intent, 1);
                    ret = true;
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return ret;
    }

    @Override
    public void onPause() {
        // Undoes what onResume and populateItems started: image loading, blinking and the
        // Bluetooth listener. Open dialogs are also closed so they do not outlive the screen.
        super.onPause();
        // コンタクトの監視を停止する。
        imageLoader.stop();

        profileHelper.stopBlink();
        // 設定の監視を解除する。
        DialerSettings.getInstance().setBtConnectionListener(null);

        if (groupDialog != null) {
            groupDialog.close();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AppLog.logDebugWithArgs("called.", menu, getTag());
        // The options menu is shown only when this tab is current and operation is true. Delete is
        // hidden after the last "all" load found no contacts.
        if (isCurrentTab() && operation) {
            inflateMenu(menu, R.menu.contacts);
            MenuItem item = menu.findItem(R.id.menu_contacts_delete);
            if (hasContacts == false) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean ret = false;
        View v = tabGroup.getChecked();
        // Returns false when no tab is checked, which leaves the change to the SearchView.
        // Otherwise the checked tab is reloaded on every change, and an empty query loads
        // unfiltered.
        if (v != null) {
            TabItem item = (TabItem) v.getTag();
            loadItems(item, null);
            if (TextUtils.isEmpty(newText)) {
                loadItems(item, null);
            } else {
                loadItems(item, newText);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        AppLog.logDebugWithArgs("called.", query);
        // Submitting only hides the keyboard, because filtering already happens as the text
        // changes. Returning false lets the SearchView also run its default handling.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // コンタクトの監視を開始する。
        imageLoader.start();
        // Only the current tab rebuilds its tabs and list on resume. A tab that is not current
        // just closes any open group dialog.
        if (isCurrentTab()) {
            refreshTabs();
        } else {
            if (groupDialog != null) {
                groupDialog.close();
            }
        }
    }
}
