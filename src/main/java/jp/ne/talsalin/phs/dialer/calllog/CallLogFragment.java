/*
 * Shows the call history as four tabs, each filled from one CallLogDao query and shown as an
 * expandable list in which runs of entries with the same number form one group. refresh() clears
 * the shared entries and groups lists, loads the current tab's rows, and populateList() groups
 * them and installs a fresh CallLogAdapter. The launching intent decides the mode. In PICK mode a
 * tapped entry is returned to the caller as the activity result; in any other mode it opens the
 * detail screen. In operation mode a long press first runs onCreateContextMenu, which stores
 * selectedEntry, contactInfo, childCount and groupChildren, and onContextItemSelected then acts on
 * those fields, so the two must run in that order. The chosen tab and the sort order are saved
 * through DialerSettings.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.TabFragment;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.VoiceDataPlayActivity;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * 通話履歴一覧画面。
 */
public class CallLogFragment extends TabFragment implements OnChildClickListener, OnGroupClickListener, OnTabChangeListener {

    /** エントリ一覧。 */
    private List entries = new ArrayList();
    /** グループ化したエントリ一覧。 */
    private List groups = new ArrayList();

    /** 画面モード。 */
    CallLogMode mode = CallLogMode.MAIN;
    /** 動作モード。 */
    boolean operationMode = false;

    /** 選択しているエントリ。 */
    CallLogEntry selectedEntry;
    /** 選択しているグループの子要素数 */
    int childCount;
    /** 選択しているグループの子要素一覧 */
    List groupChildren;
    /** アダプタ。 */
    CallLogAdapter adapter;
    /** 選択している連絡先。 */
    private ContactInfo contactInfo;

    /** 日付ごとのソートをもつ場合true。 */
    private boolean sortByDate;

    /**
     * Set in onCreateView. populateList and setupTabs find their views through it, so neither can
     * run before the view is created.
     */
    private View rootView;
    /**
     * Its current index (0 to 3) decides which query refresh runs and which list view it fills. It
     * is null until setupTabs runs.
     */
    private TabHost tabHost;
    /**
     * Kept so that onPause can dismiss the dialog if it is still open. The field is never cleared,
     * so it may point to a dialog that was already closed.
     */
    AlertDialog deleteCallLogDialog;
    AlertDialog deleteAllDialog;

    /**
     * 全削除ダイアログを表示する。
     */
    private void showDeleteAllDialog(int tab) {
        // The tab index is taken when the dialog opens and handed to the callback together with
        // this fragment. deleteAllDialog is kept so that onPause can dismiss it.
        Callback okListener = new CallLogDeleteCallback(this, tab);
        deleteAllDialog = DialogUtil.showYesNoDialog(getActivity(),
                getString(R.string.calllog_menu_delete_all),
                getString(R.string.calllog_menu_delete_all_message),
                okListener, DialogUtil.defaultCallback);
    }

    /**
     * 連絡先に追加する。
     */
    private void addContacts(String[] addresses) {
        Intent intent = null;

        // Only the first address is used, so the array must have at least one element.
        // onActivityResult reloads the list for request code 5 just as it does for every other
        // code.
        intent = IntentFactory.insertContactIntent(addresses[0]);
        startActivityForResult(intent, 5);
    }

    /**
     * タブを生成する。
     * @param label
     * @return
     */
    private View createTabIndicator(String label) {
        // The layout is inflated without a parent and used as the tab's indicator view, with the
        // label written into its tvName text view.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.calllog_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.tvName);
        tv.setText(label);
        return v;
    }

    /**
     * グループ化してリストに表示する。
     *
     * @param resId
     */
    private void populateList(int resId) {
        // Groups are only appended, never cleared here; refresh clears them before each call.
        // Example: numbers A, A, B (missed), B, "", C become [A,A], [B], [B], [""], [C]. The
        // missed B closes at once, and the next B starts a new run because lastnum is still B.
        String lastnum = "";
        List list = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            CallLogEntry entry = (CallLogEntry) entries.get(i);
            // Comparing against lastnum, which starts as "", means the first numbered entry always
            // falls into the else branch and starts a new run.
            String nextnum = entry.getCgNumber();
            int dir = entry.getHistoryClassification();
            // getCgNumber must not return null here. An empty number is the marker for an entry
            // without a number.
            if (nextnum.equals("") ) {
                // 番号のないエントリは単独のグループにする
                if (list.size() > 0) {
                    groups.add(list);
                    list = new ArrayList();
                }
                list.add(entry);
                groups.add(list);
                list = new ArrayList();
                lastnum = "";
            } else if (lastnum.equals(nextnum)) {
                list.add(entry);
            } else {
                if (list.size() > 0) {
                    groups.add(list);
                    list = new ArrayList();
                }

                // When a run starts with one of these five incoming classifications, that entry
                // becomes a group of its own. Later entries with the same number still reach the
                // equal-number branch and start a new list.
                if (dir == HistoryClassification.PHS_INCOMMING_ABSENCE.getCode() ||
                        dir == HistoryClassification.PHS_INCOMMING_ONECALL.getCode() ||
                        dir == HistoryClassification.PHS_INCOMMING_RECORD.getCode() ||
                        dir == HistoryClassification.PHS_INCOMMING_REJECT.getCode() ||
                        dir == HistoryClassification.THREEG_INCOMMING_ABSENCE.getCode()) {
                    list.add(entry);
                    groups.add(list);
                    list = new ArrayList();
                } else {
                    list.add(entry);
                }
            }
            // After an entry without a number this stores "". The next numbered entry therefore
            // never joins the group that entry started.
            lastnum = nextnum;
        }
        // Adds the last open run, which the loop only closes when the number changes.
        if (list.size() > 0) {
            groups.add(list);
        }

        ExpandableListView listView = (ExpandableListView) rootView.findViewById(resId);
        int pos = listView.getFirstVisiblePosition();
        AppLog.logDebugWithArgs("adapter.", listView.getAdapter());
        // A new adapter is built on every refresh around the shared groups list.
        // onCreateContextMenu reads this field to resolve long-pressed rows.
        adapter = new CallLogAdapter(getActivity(), groups, operationMode);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        // A null group indicator removes the default expand arrow from group rows.
        listView.setGroupIndicator(null);
        // The long-press menu, with its call, SMS, contact and delete actions, is registered only
        // when operationMode is true.
        if (operationMode) {
            registerForContextMenu(listView);
        }
        listView.setSelection(pos);

        // The empty-state message depends on the raw entries count, so it shows only when the
        // query returned no rows.
        if (entries.size() == 0) {
            rootView.findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.tvMessage).setVisibility(View.GONE);
        }
    }

    /**
     * タブを設定する。
     */
    private void setupTabs() {
        tabHost = (TabHost) rootView.findViewById(R.id.calllog_tabhost);
        tabHost.setup();

        // Each tab's tag is its label string. onTabChanged does not use the tag; it reads the
        // index from tabHost.
        TabSpec tabSpec1 = tabHost.newTabSpec(getString(R.string.calllog_tab1_label));
        TabSpec tabSpec2 = tabHost.newTabSpec(getString(R.string.calllog_tab2_label));
        TabSpec tabSpec3 = tabHost.newTabSpec(getString(R.string.calllog_tab3_label));
        TabSpec tabSpec4 = tabHost.newTabSpec(getString(R.string.calllog_tab4_label));
        tabSpec1.setIndicator(createTabIndicator(getString(R.string.calllog_tab1_label)));
        tabSpec2.setIndicator(createTabIndicator(getString(R.string.calllog_tab2_label)));
        tabSpec3.setIndicator(createTabIndicator(getString(R.string.calllog_tab3_label)));
        tabSpec4.setIndicator(createTabIndicator(getString(R.string.calllog_tab4_label)));
        // These content ids are the same ones refresh passes to populateList, so tab index n
        // always fills list view calllog_tab(n+1).
        tabSpec1.setContent(R.id.calllog_tab1);
        tabSpec2.setContent(R.id.calllog_tab2);
        tabSpec3.setContent(R.id.calllog_tab3);
        tabSpec4.setContent(R.id.calllog_tab4);

        tabHost.addTab(tabSpec1);
        tabHost.addTab(tabSpec2);
        tabHost.addTab(tabSpec3);
        tabHost.addTab(tabSpec4);
        // The listener is set before the saved tab is restored, so a restored tab different from
        // the one addTab selected reaches onTabChanged. That in turn refreshes the list and stores
        // the index again.
        tabHost.setOnTabChangedListener(this);

        DialerSettings settings = DialerSettings.getInstance();
        // The saved value is used as a tab index, so it must lie between 0 and 3.
        tabHost.setCurrentTab(settings.getCalllogTab());
    }

    /**
     * 一覧を再表示する。
     */
    final void refresh() {
        AppLog.logDebugWithArgs("called.", tabHost.getCurrentTab());

        entries.clear();
        groups.clear();

        // Tab indices map to the query arguments 0, 3, 1 and 2 in that order. Only the fourth tab
        // passes the user's sortByDate; the others always pass true. Any other index leaves both
        // lists empty and rebuilds no list view.
        switch (tabHost.getCurrentTab()) {
        case 0:
            entries.addAll(CallLogDao.getInstance().getCallLogList(0, true));
            populateList(R.id.calllog_tab1);
            break;
        case 1:
            entries.addAll(CallLogDao.getInstance().getCallLogList(3, true));
            populateList(R.id.calllog_tab2);
            break;
        case 2:
            entries.addAll(CallLogDao.getInstance().getCallLogList(1, true));
            populateList(R.id.calllog_tab3);
            break;
        case 3:
            entries.addAll(CallLogDao.getInstance().getCallLogList(2, sortByDate));
            populateList(R.id.calllog_tab4);
            break;
        }
    }

    /**
     * 連絡先アプリケーションの連絡先画面に遷移する
     *
     * @param contactId
     */
    void viewContact(String contactId) {
        Intent intent = IntentFactory.viewContactIntent(contactId);
        // Passes the operation flag on, so the contact screen opened here follows the same
        // operation setting.
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", operationMode);
        // Request code 6 leads to a refresh in onActivityResult when the user comes back.
        startActivityForResult(intent, 6);
    }

    /**
     * 詳細画面へ。
     *
     * @param entry
     */
    void openDetail(CallLogEntry entry) {
        Intent intent = new Intent(getActivity(), CallLogDetailActivity.class);
        // The whole entry is put into the intent as an extra, so CallLogEntry must be a type that
        // Intent extras accept.
        intent.putExtra("calllog", entry);
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", operationMode);
        // Started without a request code, so returning does not call onActivityResult. The list
        // reloads through onResume when this tab is current.
        startActivity(intent);
    }

    /**
     * Used in PICK mode. It sets RESULT_OK with the entry under the key "calllog" and finishes the
     * host activity, so nothing in this fragment should run after it.
     */
    void returnEntry(CallLogEntry entry) {
        Intent intent = new Intent();
        intent.putExtra("calllog", entry);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * 画面が再度選択された場合のイベント処理を行う。
     *
     * @see jp.ne.talsalin.phs.dialer.TabFragment#onReselected()
     */
    @Override
    public void onReselected() {
        super.onReselected();
        // The created flag comes from TabFragment.
        if (!created) {
            // この時点でViewが作られていなければ処理に意味がない
            return;
        }

        // Clears the widget's missed-call state each time the tab is selected again, then reloads
        // the list.
        WidgetController.getInstance().clearMissedCalls();
        refresh();
    }

    /**
     * 他画面から戻った場合に一覧を再表示する。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for every request code and result code, including a cancelled result, so changes
        // made in any screen started from here appear on return.
        refresh();
    }

    /**
     * 子要素が選択された場合。
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
            int childPosition, long id) {
        // Reads the adapter from the clicked view rather than from the field, so the entry comes
        // from the list the user actually tapped.
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        CallLogEntry entry = (CallLogEntry) adapter.getChild(groupPosition, childPosition);
        if (mode == CallLogMode.PICK) {
            returnEntry(entry);
        } else {
            openDetail(entry);
        }
        return false;
    }

    /**
     * 長押し後のメニューを選択した場合。
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every case below reads selectedEntry or contactInfo. Both are set by the
        // onCreateContextMenu call made for the same long press.
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_calllog_p_voicemail:
            CallRecord callRecord;
            // The recording is looked up with the call log entry's own id.
            int id = selectedEntry.getId();
            try {
                callRecord = RecordingDao.getInstance().getById(id);
                // When no recording exists, nothing is started and the method still returns true.
                if(callRecord == null) {
                    break;
                }
                Intent intent = new Intent(getActivity(), VoiceDataPlayActivity.class);
                intent.putExtra("UPDATE_ID", id);
                intent.putExtra("PLAY_TYPE", "VOICEMAIL");
                intent.putExtra("RECORDING_DATE", callRecord.getDate());
                intent.putExtra("FILE_PATH", callRecord.getFilePath());
                intent.putExtra("PLAY_TITLE", getString(R.string.title_voicemail_play));
                intent.putExtra("SCREEN_NAME", PhoneCallHelper.getPrivacyReasonInfo(getActivity(), callRecord));
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                // Any exception from the lookup or from starting the player makes the method
                // return false.
                result = false;
            }
            break;
        case R.id.menu_calllog_p_phs:
            BTConnManager manager = BTConnManager.getInstance();
            // Dialing over PHS needs a connected Bluetooth link and no call already in progress.
            // Otherwise only a toast is shown.
            if (manager.getState() != ConnectionState.CONNECTED) {
                DialogUtil.showToast(getActivity(), getString(R.string.bt_not_connected));
            } else if (PhoneCallHelper.isInCall(getActivity())) {
                DialogUtil.showToast(getActivity(), getString(R.string.competition_message));
            } else {
                String tel = selectedEntry.getCgNumber();
                CallController.getInstance().dialCall(tel, false);
            }
            break;
        case R.id.menu_calllog_p_3g:
            // Request codes 2, 3 and 4 have no separate handling; each one simply leads to a
            // refresh in onActivityResult.
            startActivityForResult(IntentFactory.callIntent(selectedEntry.getCgNumber()), 2);
            break;
        case R.id.menu_calllog_p_dial:
            Intent dialintent = IntentFactory.dialIntent(getActivity(), selectedEntry.getCgNumber());
            startActivityForResult(dialintent, 3);
            break;
        case R.id.menu_calllog_p_sms:
            startActivityForResult(IntentFactory.smsIntent(selectedEntry.getCgNumber()), 4);
            break;
        case R.id.menu_calllog_p_add_favorite:
            // contactInfo is non-null here, because onCreateContextMenu hides this item, and the
            // reference item below, whenever no contact was found.
            ContactManager.getInstance().setStarred(contactInfo.getContactId(), true);
            DialogUtil.showToast(getActivity(), getString(R.string.register_favorite_message));
            break;
        case R.id.menu_calllog_p_add_contacts:
            String adr = selectedEntry.getCgNumber();
            addContacts(new String[] { adr });
            break;
        case R.id.menu_calllog_p_ref_contact:
            viewContact(contactInfo.getContactId());
            break;
        case R.id.menu_calllog_p_add_rejection:
            // A toast appears only when adding the number succeeds. A false result is silent.
            boolean addResult = CallLogResources.addRejectNumber(
                    selectedEntry.getCgNumber(), getActivity().getApplicationContext());
            if(addResult) {
                DialogUtil.showToast(getActivity(), getString(R.string.reject_contacts_message));
            }
            break;
        case R.id.menu_calllog_p_delete:
            // The OK callback receives this fragment, which holds the selectedEntry, childCount
            // and groupChildren stored by the last long press.
            Callback okListener = new CallLogClearCallback(this);
            deleteCallLogDialog = DialogUtil.showYesNoDialog(getActivity(),
                    getString(R.string.calllog_p_menu_delete_calllog),
                    getString(R.string.calllog_p_menu_delete_calllog_message), okListener,
                    DialogUtil.defaultCallback);
            break;
        default:
            // Menu ids not handled here are passed to the superclass.
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * 長押しされた場合に各種メニュー項目を表示する。
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        /** タイトル。 */
        String title = "";

        getActivity().getMenuInflater().inflate(R.menu.calllog_p_menu, menu);

        ExpandableListContextMenuInfo lmenuInfo = (ExpandableListContextMenuInfo) menuInfo;

        // 選択された電話情報を履歴より取得する
        int idxGroup = ExpandableListView.getPackedPositionGroup(lmenuInfo.packedPosition);
        int idxChild = 0;
        List list = new ArrayList();
        // Long pressing a group header sets selectedEntry to the group's first child and copies
        // every child into groupChildren; with 3 children, childCount becomes 3. Long pressing a
        // child selects that child, with childCount 0 and an empty groupChildren.
        if (ExpandableListView.getPackedPositionType(lmenuInfo.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            childCount = adapter.getChildrenCount(idxGroup);
            for (int i = 0; i < childCount; i++) {
                list.add(adapter.getChild(idxGroup, i));
            }
        } else {
            idxChild = ExpandableListView.getPackedPositionChild(lmenuInfo.packedPosition);
            childCount = 0;
        }
        selectedEntry = (CallLogEntry) adapter.getChild(idxGroup, idxChild);
        groupChildren = list;

        // 各種処理に必要となる電話帳の情報を取得する
        contactInfo = ContactManager.getInstance().findContactByAnyFormat(selectedEntry.getCgNumber());
        MenuItem p_voicemail = menu.findItem(R.id.menu_calllog_p_voicemail);
        MenuItem p_phs = menu.findItem(R.id.menu_calllog_p_phs);
        MenuItem p_3g = menu.findItem(R.id.menu_calllog_p_3g);
        MenuItem p_dial = menu.findItem(R.id.menu_calllog_p_dial);
        MenuItem p_sms = menu.findItem(R.id.menu_calllog_p_sms);
        MenuItem p_add_favorite = menu.findItem(R.id.menu_calllog_p_add_favorite);
        MenuItem p_add_contact = menu.findItem(R.id.menu_calllog_p_add_contacts);
        MenuItem p_ref_contact = menu.findItem(R.id.menu_calllog_p_ref_contact);
        MenuItem p_add_rejection = menu.findItem(R.id.menu_calllog_p_add_rejection);

        // 登録済みの場合は必要ない項目を非表示にする
        if (contactInfo == null) {
            // お気に入り、連絡先参照を非表示
            p_add_favorite.setVisible(false);
            p_ref_contact.setVisible(false);
            if (selectedEntry.getCgNumber()!=null) {
                title = PhoneCallHelper.formatNumberForDisplay(selectedEntry.getCgNumber());
            }
        } else {
            // お気に入りに登録済みなら登録ボタンを非表示にする
            if (ContactManager.getInstance().isStarred(contactInfo.getContactId())) {
                p_add_favorite.setVisible(false);
            }
            // 連絡先登録を非表示
            p_add_contact.setVisible(false);
            title = contactInfo.getDisplayName();
        }

        // 留守電以外は留守電メニュー項目を非表示にする
        if (selectedEntry.getHistoryClassification() != HistoryClassification.PHS_INCOMMING_RECORD.getCode()) {
            p_voicemail.setVisible(false);
        }

        // 番号のない履歴の場合は操作メニューを隠し、非通知理由をタイトルにする
        if (selectedEntry.getCgNumber().equals("")) {
            p_phs.setVisible(false);
            p_3g.setVisible(false);
            p_dial.setVisible(false);
            p_sms.setVisible(false);
            p_add_favorite.setVisible(false);
            p_add_contact.setVisible(false);
            p_ref_contact.setVisible(false);
            p_add_rejection.setVisible(false);
            // The reason value is narrowed to a byte before it is turned into text.
            title = PhoneCallHelper.getUnnotifyReason(getActivity(),
                    (byte) selectedEntry.getUnNotifyReason());
        }
        menu.setHeaderTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug("called.");
        rootView = inflater.inflate(R.layout.calllog, container, false);
        DialogUtil.applyTypeface(rootView);

        // ACTION_VIEW and ACTION_PICK select their modes, and any other action leaves MAIN. The
        // operation extra defaults to true when the caller does not set it.
        String action = getActivity().getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // 履歴表示画面モードとする
            mode = CallLogMode.VIEW;
        } else if (Intent.ACTION_PICK.equals(action)) {
            // 履歴選択モードとする
            mode = CallLogMode.PICK;
        }
        // 発信などの操作を許可するか
        operationMode = getActivity().getIntent().getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true);

        // Read before setupTabs, because restoring the saved tab can already refresh the fourth
        // tab, which uses this flag.
        sortByDate = DialerSettings.getInstance().isCalllogSortType();

        setupTabs();

        return rootView;
    }

    /**
     * 子要素を持たないグループがクリックされた場合、子要素のクリックと同じ処理を行う。
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int selected, long id) {
        boolean result = false;
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();

        // A group with no children stands for a single entry, so clicking it acts like clicking a
        // child. That requires getGroup to return a CallLogEntry for such groups.
        if (adapter.getChildrenCount(selected) == 0) {
            CallLogEntry entry = (CallLogEntry) adapter.getGroup(selected);
            if (mode == CallLogMode.PICK) {
                // 選択結果を呼び出し元に返す
                returnEntry(entry);
            } else {
                // 詳細画面を表示する
                openDetail(entry);
            }
            // Both branches return false, so the list view still handles the group click in its
            // default way.
            result = false;
        }

        return result;
    }


    /**
     * 画面上部のオプションメニューを選択した場合。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebugWithArgs("called.", item);

        boolean result = false;
        // The options menu is shared by the tab fragments, so items are handled only while this
        // tab is the current one. Otherwise false is returned.
        if (isCurrentTab()) {
            switch (item.getItemId()) {
            case R.id.calllog_menu_sort_date:
                sortByDate = true;
                // The chosen order is saved so that onCreateView restores it next time. The
                // refresh reloads the list with the new order.
                DialerSettings.getInstance().setCalllogSortType(sortByDate);
                refresh();
                result = true;
                break;
            case R.id.calllog_menu_sort_times:
                sortByDate = false;
                DialerSettings.getInstance().setCalllogSortType(sortByDate);
                refresh();
                result = true;
                break;
            case R.id.calllog_menu_delete_all:
                // The dialog does not block. The refresh that follows runs before the user answers
                // it.
                showDeleteAllDialog(tabHost.getCurrentTab());
                refresh();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open confirmation dialogs are dismissed when the fragment pauses.
        if(deleteCallLogDialog != null) {
            deleteCallLogDialog.dismiss();
        }
        if(deleteAllDialog != null) {
            deleteAllDialog.dismiss();
        }
    }

    /**
     * メニューを準備する。
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AppLog.logDebugWithArgs("called.", menu, getTag());

        // The menu is built only in operation mode and only when inflateMenu returns true.
        if (operationMode && inflateMenu(menu, R.menu.calllog)) {
            switch (tabHost.getCurrentTab()) {
            // The fourth tab shows just the sort option that switches away from the current order.
            // Every other tab hides both sort options, because their queries ignore sortByDate.
            case 3:
                if (sortByDate) {
                    MenuItem sort = menu.findItem(R.id.calllog_menu_sort_date);
                    sort.setVisible(false);
                } else {
                    MenuItem sort = menu.findItem(R.id.calllog_menu_sort_times);
                    sort.setVisible(false);
                }
                break;
            default:
                MenuItem sortDate =  menu.findItem(R.id.calllog_menu_sort_date);
                sortDate.setVisible(false);
                MenuItem sort = menu.findItem(R.id.calllog_menu_sort_times);
                sort.setVisible(false);
                break;
            }
        }
    }

    /**
     * 画面が表示されたときのイベント処理を行う。
     *
     * @see jp.ne.talsalin.phs.dialer.TabFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the visible tab clears the missed-call state and reloads. Hidden tab fragments skip
        // this work.
        if (isCurrentTab()) {
            WidgetController.getInstance().clearMissedCalls();
            refresh();
        }
    }

    /**
     * タブ切替時のイベント処理を行う。
     *
     * @see jp.ne.talsalin.phs.dialer.TabFragment#onTabChanged(java.lang.String)
     */
    @Override
    public void onTabChanged(String tabId) {
        AppLog.logDebugWithArgs("onTabChanged is called : tabId = ", tabId);
        // The list is reloaded for the newly selected tab first, and then its index is saved so
        // setupTabs can restore it later.
        refresh();

        DialerSettings settings = DialerSettings.getInstance();
        settings.setCalllogTab(tabHost.getCurrentTab());
    }

}
