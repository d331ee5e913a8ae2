/*
 * Searches contacts as the user types and lists the matches in an indexed list, with a long-press
 * menu to call, message, edit, delete, favorite or reject the chosen contact. onCreate reads
 * preselected contact ids from the intent and creates the image loader before initViews, because
 * initViews hands both to the adapter. Each query change and each resume goes through
 * updateSearchResults, which replaces searchResults. Click and context-menu handlers index that
 * same list by position, so it must match the adapter's items. onCreateContextMenu stores the
 * chosen contact's id, phone and email in fields that onContextItemSelected reads afterwards.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.setting.SettingActivity;
import jp.ne.talsalin.phs.dialer.setting.ShowProfileActivity;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.Callback;
import jp.ne.talsalin.phs.dialer.util.DebugLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

public class ContactSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Filled from the CONTACT_ID_LIST extra in onCreate before initViews passes it to the adapter
     * as its selected tags.
     */
    Set contactIds = new HashSet();
    SearchView searchView;
    IndexableListView listView;
    ContactListAdapter resultAdapter;
    /**
     * Set by onCreateContextMenu for a contact entry and read by onContextItemSelected. Phone and
     * email become null when the contact has none, and the menu items that use them are then
     * hidden.
     */
    String selectedContactId;
    String selectedPhone = "";
    String selectedEmail = "";
    /**
     * Kept so onPause can dismiss an open delete confirmation.
     */
    AlertDialog deleteDialog;
    /**
     * The list last given to the adapter; list positions from click and context-menu callbacks
     * index into it.
     */
    List searchResults = new ArrayList();
    /**
     * Started in onResume and stopped in onPause.
     */
    ImageLoader imageLoader;

    /**
     * Needs imageLoader and contactIds to be ready, since the adapter is built from them.
     * registerForContextMenu routes long presses on the list to onCreateContextMenu.
     */
    private void initViews() {
        Button closeButton = (Button) findViewById(R.id.contacts_search_cancel);
        closeButton.setOnClickListener(new CloseClickListener(this));

        searchView = (SearchView) findViewById(R.id.contacts_searchView);
        searchView.setVisibility(View.VISIBLE);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));

        listView = (IndexableListView) findViewById(R.id.contacts_list);

        resultAdapter = new ContactListAdapter(this, false, imageLoader);
        resultAdapter.setSelectedTags(contactIds);
        listView.setAdapter(resultAdapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
    }

    /**
     * Fallback order is display name, then phone, then email, then a placeholder
     * string. Null and empty strings are skipped the same way.
     */
    String resolveDisplayName(ContactInfo contact, String phone, String email) {
        if (contact.getDisplayName() != null && !"".equals(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        if (phone != null && !"".equals(phone)) {
            return phone;
        }
        if (email != null && !"".equals(email)) {
            return email;
        }
        return getString(R.string.contacts_no_info);
    }

    /**
     * Rebuilds the whole result list for the query. runSearch passes null for an empty box, while
     * onQueryTextChange passes the raw text.
     */
    void updateSearchResults(String query) {
        AppLog.logDebugWithArgs("called.", query);

        List contacts = ContactManager.getInstance().searchContacts(query);
        // Turns the matched contacts into list entries; the context-menu and click code treat
        // entries of type 1 as contacts.
        searchResults = ContactUtils.buildIndexEntries(contacts);
        resultAdapter.setItems(searchResults);
        listView.setFastScrollEnabled(true);
        // The index is refreshed after setItems so the fast-scroll sections match the new items
        // before the redraw.
        listView.refreshIndex();
        resultAdapter.notifyDataSetChanged();

        // The message view is shown only when the search found nothing.
        if (searchResults.isEmpty()) {
            findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvMessage).setVisibility(View.GONE);
        }
    }

    void openContactDetail(ContactInfo contact) {
        final Intent intent = IntentFactory.viewContactIntent(contact.getContactId());
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true);
        // Request code 2, with the OPERATION extra set to true.
        startActivityForResult(intent, 2);
    }

    void showDeleteConfirm(Callback callback) {
        // The dialog is kept in a field so onPause can dismiss it. The given callback is passed
        // ahead of DialogUtil.defaultCallback.
        deleteDialog = DialogUtil.showYesNoDialog(this,
                getString(R.string.contacts_delete_check_title),
                getString(R.string.contacts_delete_check_message),
                callback,
                DialogUtil.defaultCallback);
    }

    /**
     * Reruns the current query; onResume calls it so the list reflects contact changes made while
     * the screen was paused.
     */
    void refreshSearch() {
        runSearch();
    }

    void runSearch() {
        final CharSequence query = searchView.getQuery();
        // Null and empty queries both go through as null, so a cleared box gets the same search as
        // a fresh one.
        if (TextUtils.isEmpty(query)) {
            updateSearchResults(null);
        } else {
            updateSearchResults(query.toString());
        }
    }

    /**
     * Called before menus open and on item clicks. It sets the soft input mode and also clears the
     * search focus so the keyboard does not come back.
     */
    void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Depends on selectedContactId, selectedPhone and selectedEmail having been set by
     * onCreateContextMenu for the long-pressed entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Contacts operation menu
            case R.id.menu_contacts_p_phs:
                // A PHS call is placed only when the Bluetooth connection is CONNECTED and no call
                // is in progress; otherwise a toast explains which condition failed.
                if (BTConnManager.getInstance().getState() != ConnectionState.CONNECTED) {
                    DialogUtil.showToast(this, getString(R.string.bt_not_connected));
                } else if (PhoneCallHelper.isInCall(getApplicationContext())) {
                    DialogUtil.showToast(this, getString(R.string.competition_message));
                } else {
                    CallController.getInstance().dialCall(selectedPhone, false);
                }
                result = true;
                break;
            case R.id.menu_contacts_p_3g:
                startActivity(IntentFactory.callIntent(selectedPhone));
                result = true;
                break;
            case R.id.menu_contacts_p_dial:
                startActivity(IntentFactory.dialIntent(this, selectedPhone));
                result = true;
                break;
            case R.id.menu_contacts_p_sms:
                startActivity(IntentFactory.smsIntent(selectedPhone));
                result = true;
                break;
            case R.id.menu_contacts_p_email:
                startActivity(IntentFactory.emailIntent(selectedEmail));
                result = true;
                break;
            case R.id.menu_contacts_p_register_favorite:
                ContactManager.getInstance().setStarred(selectedContactId, true);
                DialogUtil.showToast(this, getString(R.string.register_favorite_message));
                result = true;
                break;
            case R.id.menu_contacts_p_edit_contacts:
                // Long.parseLong throws NumberFormatException if the stored contact id is not a
                // decimal number.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(selectedContactId));
                startActivity(new Intent(Intent.ACTION_EDIT, contactUri));
                result = true;
                break;
            case R.id.menu_contacts_p_delete_contacts:
                // Nothing is deleted here; the deletion is left to the callback given to the
                // confirmation dialog.
                showDeleteConfirm(new DeleteContactCallback(this));
                result = true;
                break;
            case R.id.menu_contacts_p_reject_contacts:
                // Added as the contacts tab adds them; the toast comes only when all were added.
                if (ContactUtils.addRejectNumbers(selectedContactId, getApplicationContext()))
                    DialogUtil.showToast(this, getString(R.string.reject_contacts_message));
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: contactIds and imageLoader are filled before initViews, because
        // initViews passes both to the adapter.
        super.onCreate(savedInstanceState);

        AppLog.logDebugWithArgs("intent :" ,getIntent().getAction(), getIntent().getData());
        DebugLog.logBundle(getIntent().getExtras());

        setContentView(R.layout.contacts_search);

        List tags = getIntent().getStringArrayListExtra("jp.ne.talsalin.phs.dialer.intent.extra.CONTACT_ID_LIST");
        if (tags != null) {
            contactIds.addAll(tags);
        }
        imageLoader = new ImageLoader(this);

        initViews();

        if (getIntent().getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.FOCUS", false)) {
            // When the FOCUS extra is true, focusing the search box is posted with a 100 ms delay
            // instead of being done immediately.
            UiDispatcher.runOnUiThreadDelayed(this, new SearchFocusRunnable(this), 100L);
        }
    }

    /**
     * The whole menu is inflated first, and items are then hidden to suit the entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        hideKeyboard();
        getMenuInflater().inflate(R.menu.contacts_p_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem phsCallItem = menu.findItem(R.id.menu_contacts_p_phs);
        MenuItem threeGCallItem = menu.findItem(R.id.menu_contacts_p_3g);
        MenuItem dialItem = menu.findItem(R.id.menu_contacts_p_dial);
        MenuItem smsItem = menu.findItem(R.id.menu_contacts_p_sms);
        MenuItem emailItem = menu.findItem(R.id.menu_contacts_p_email);
        MenuItem rejectContactsItem = menu.findItem(R.id.menu_contacts_p_reject_contacts);
        MenuItem registerFavoriteItem = menu.findItem(R.id.menu_contacts_p_register_favorite);

        AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = mInfo.position;
        // The position comes from the adapter's context info and indexes searchResults, which must
        // still hold the list the adapter shows.
        ContactItem item = (ContactItem) searchResults.get(position);

        // type 1: an entry that is a contact
        if (item.getType() == 1) {
            selectedContactId = item.contact.getContactId();
            selectedPhone = ContactUtils.getPrimaryPhone(selectedContactId);
            selectedEmail = ContactUtils.getPrimaryEmail(selectedContactId);

            // With no primary phone, all five phone-based actions are hidden, including reject,
            // which works from the contact's numbers.
            if (selectedPhone == null) {
                phsCallItem.setVisible(false);
                threeGCallItem.setVisible(false);
                dialItem.setVisible(false);
                smsItem.setVisible(false);
                rejectContactsItem.setVisible(false);
            }
            if (selectedEmail == null) {
                emailItem.setVisible(false);
            }
            // An already starred contact does not get the register-favorite item.
            if (ContactManager.getInstance().isStarred(selectedContactId)) {
                registerFavoriteItem.setVisible(false);
            }
            // Example: a contact with an empty name, no phone and an email address gets that email
            // address as the header title.
            menu.setHeaderTitle(resolveDisplayName(item.contact,
                    selectedPhone,
                    selectedEmail));
        } else {
            // Entries that are not contacts hide every item, so the menu has no actions.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebugWithArgs("called.", menu);

        getMenuInflater().inflate(R.menu.contacts, menu);
        return true;
    }

    /**
     * A tap on a contact entry opens its detail screen; taps on other entry types only hide the
     * keyboard.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AppLog.logDebugWithArgs("called.", position, id);

        hideKeyboard();

        ContactItem item = (ContactItem) searchResults.get(position);
        if (item.getType() == 1) {
            openContactDetail(item.getContact());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebugWithArgs("called.", item);

        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_setting:
                startActivity(new Intent(this, SettingActivity.class));
                result = true;
                break;
            case R.id.menu_help:
                // The help page address comes from DialerSettings and is opened with a plain view
                // intent.
                final Uri uri = Uri.parse(DialerSettings.getInstance().getHelpUri());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                result = true;
                break;
            case R.id.menu_profile:
                startActivity(new Intent(this, ShowProfileActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The delete dialog is dismissed on pause so it does not stay attached to a screen that is no
     * longer in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        imageLoader.stop();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }

    /**
     * The shared contacts options menu has group and bulk-delete items. This screen hides them,
     * and onOptionsItemSelected handles none of them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        hideKeyboard();

        menu.findItem(R.id.menu_groupadd).setVisible(false);
        menu.findItem(R.id.menu_groupedit).setVisible(false);
        menu.findItem(R.id.menu_contacts_delete).setVisible(false);

        return true;
    }

    /**
     * Every text change, including each keystroke and clearing the box, reruns the search at once.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        updateSearchResults(newText);
        return true;
    }

    /**
     * The submit button is disabled, but the keyboard's enter key can still submit. Submitting
     * only hides the keyboard, and returning false leaves the default SearchView handling in
     * place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        AppLog.logDebugWithArgs("called.", query);

        final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        return false;
    }

    /**
     * The image loader is started before refreshSearch, so the rebuilt list can load pictures.
     */
    @Override
    public void onResume() {
        super.onResume();
        imageLoader.start();
        refreshSearch();
    }
}
