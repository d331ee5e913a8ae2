/*
 * Main screen with four tabs (phone, call log, contacts and favorites), each filled by a fragment
 * placed in its own content container. One string per tab serves as the TabHost tag, the fragment
 * manager tag and the key in the fragments map, and onTabChanged creates the fragment on demand
 * under that string. Launch and new intents go through handleIntent, which picks the tab from the
 * action, the scheme and the launcher alias class name. onCreate also starts the service when it
 * is not running and initializes the connection, notification and widget singletons, while
 * onResume and onPause attach and detach the status widget refresher.
 */
package jp.ne.talsalin.phs.dialer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.phs.dialer.calllog.CallLogFragment;
import jp.ne.talsalin.phs.dialer.contacts.ContactsFragment;
import jp.ne.talsalin.phs.dialer.contacts.FavoriteFragment;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.DialNumberFragment;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.widget.PictoViewUpdater;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * Tab host activity for PHS.
 */
public class BTPhsActivity extends BaseActivity implements TabHost.OnTabChangeListener {
    TabHost tabHost;
    DialNumberFragment dialFragment;
    CallLogFragment callLogFragment;
    ContactsFragment contactsFragment;
    FavoriteFragment favoritesFragment;

    /**
     * Raw map from tab tag to the fragment last created for it. onTabChanged casts its values to
     * TabFragment, so every fragment put here must implement it.
     */
    Map fragments;

    PictoViewUpdater statusWidget;

    public BTPhsActivity() {
        fragments = new HashMap();
    }

    /**
     * Builds a tab whose indicator is the main_tab layout with the given background. Its content
     * is the container view that the tab's fragment is later placed into.
     */
    TabSpec createTab(String tag, int backgroundDrawable, int contentId) {
        TabSpec spec = tabHost.newTabSpec(tag);

        View tabView = LayoutInflater.from(this).inflate(
                R.layout.main_tab, null);
        tabView.setBackgroundResource(backgroundDrawable);
        spec.setIndicator(tabView);
        spec.setContent(contentId);

        return spec;
    }

    /**
     * Always builds a new fragment and replaces whatever content1 holds, so each DIAL, tel VIEW or
     * MAIN intent starts from a fresh dialer fragment. commitAllowingStateLoss lets this run after
     * the state is saved, as from onNewIntent, and the commit is applied asynchronously.
     */
    void addPhoneFragment(FragmentManager manager) {
        AppLog.logDebug("called.");
        dialFragment = new DialNumberFragment();
        manager.beginTransaction()
                .replace(R.id.content1, dialFragment, "phone").commitAllowingStateLoss();
        fragments.put("phone", dialFragment);
    }

    /**
     * A null tag is ignored. onTabChanged is called directly because TabHost does not notify the
     * listener when the tag is already the current tab, as with phone right after setup.
     */
    void switchTab(String tabType) {
        AppLog.logDebugWithArgs("tab :", tabType);
        if (tabType != null) {
            onTabChanged(tabType);
            tabHost.setCurrentTabByTag(tabType);
        }
    }

    /**
     * Returns true and selects a tab for DIAL, SEARCH, VIEW and MAIN actions. Any other action,
     * including none, returns false and leaves the tab choice to the caller. setIntent makes later
     * getIntent() calls return the handled intent.
     */
    boolean handleIntent(Intent intent) {
        //check function alias name.
        String component = null;
        // Launcher aliases map to tab tags: ContactsAlias to contacts, PhoneAlias to phone, and
        // anything else to null.
        if (intent.getComponent().getClassName().equals("jp.ne.talsalin.phs.dialer.ContactsAlias")) {
            component = "contacts";
        }
        else if (intent.getComponent().getClassName().equals("jp.ne.talsalin.phs.dialer.PhoneAlias")) {
            component = "phone";
        }

        String action = intent.getAction();
        String scheme = intent.getScheme();
        AppLog.logDebugWithArgs("called.", intent, action);
        FragmentManager manager = getFragmentManager();

        if (Intent.ACTION_DIAL.equals(action)) {
            setIntent(intent);
            addPhoneFragment(manager);
            tabHost.setCurrentTabByTag("phone");
            return true;
        }
        else if (Intent.ACTION_SEARCH.equals(action)) {
            // No fragment is built here; if the tab changes, onTabChanged builds the contacts
            // fragment when it is missing.
            setIntent(intent);
            tabHost.setCurrentTabByTag("contacts");
            return true;
        }
        else if (Intent.ACTION_VIEW.equals(action)) {
            // tel: URIs open the dialer. Any other VIEW intent, including one without a scheme,
            // opens the call log.
            if (scheme != null && scheme.equals("tel")) {
                setIntent(intent);
                addPhoneFragment(manager);
                tabHost.setCurrentTabByTag("phone");
                return true;
            }
            else {
                setIntent(intent);
                addCallLogFragment(manager);
                tabHost.setCurrentTabByTag("calllog");
                return true;
            }
        }
        else if (Intent.ACTION_MAIN.equals(action)) {
            setIntent(intent);
            // The dialer fragment is built for every MAIN launch, even when the contacts alias
            // then selects the contacts tab.
            addPhoneFragment(manager);
            // select tab by function name alias.
            if ("contacts".equals(component)){
                tabHost.setCurrentTabByTag("contacts");
            }
            else {
                tabHost.setCurrentTabByTag("phone");
            }
            return true;
        }

        return false;
    }

    void addCallLogFragment(FragmentManager manager) {
        AppLog.logDebug("called.");
        callLogFragment = new CallLogFragment();
        manager.beginTransaction()
                .replace(R.id.content2, callLogFragment, "calllog").commitAllowingStateLoss();
        fragments.put("calllog", callLogFragment);
    }

    void addContactsFragment(FragmentManager manager) {
        AppLog.logDebug("called.");
        contactsFragment = new ContactsFragment();
        manager.beginTransaction()
                .replace(R.id.content3, contactsFragment, "contacts").commitAllowingStateLoss();
        fragments.put("contacts", contactsFragment);
    }

    void addFavoritesFragment(FragmentManager manager) {
        AppLog.logDebug("called.");
        favoritesFragment = new FavoriteFragment();
        manager.beginTransaction()
                .replace(R.id.content4, favoritesFragment, "favorite").commitAllowingStateLoss();
        fragments.put("favorite", favoritesFragment);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // start the service if necessary
        if (BluetoothStateManager.isServiceRunning(this) == false) {
            BTService.launch(this);
        }

        // Tabs must be added before handleIntent, which selects them by tag. The first one added,
        // phone, becomes current.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        tabHost.setup();
        tabHost.addTab(createTab("phone", R.drawable.tab_dial, R.id.content1));
        tabHost.addTab(createTab("calllog", R.drawable.tab_calllog, R.id.content2));
        tabHost.addTab(createTab("contacts", R.drawable.tab_contacts, R.id.content3));
        tabHost.addTab(createTab("favorite", R.drawable.tab_favorites, R.id.content4));
        tabHost.setOnTabChangedListener(this);

        Intent intent = getIntent();
        // Fallback for unhandled actions. An alias launch uses the tab extra, so an extra of
        // favorite opens favorites and a missing extra leaves the current tab. Any other component
        // always opens phone.
        if (handleIntent(intent) == false) {
            String defaultTabType = getIntent().getStringExtra("tab");
            String functionName = getIntent().getComponent().getClassName();
            if (functionName.equals("jp.ne.talsalin.phs.dialer.ContactsAlias")
                    || getIntent().getComponent().getClassName().equals("jp.ne.talsalin.phs.dialer.PhoneAlias")) {
                switchTab(defaultTabType);
            } else {
                defaultTabType = "phone";
                switchTab(defaultTabType);
            }
        }


        // Created once here and handed to WidgetController in each onResume.
        statusWidget = new PictoViewUpdater(this);

        // reconnect to remote device.
        BTConnManager.getInstance().reconnect();

        // init statusBarNotifier.
        StatusBarNotifier.getInstance().init(getApplicationContext());

        // init widget controller.
        WidgetController.getInstance().initialize(this.getApplicationContext());

        BTConnManager.getInstance().initialize(getApplicationContext());
        BTConnManager.getInstance().refreshState();

        // The force hangup toast is shown only when the activity was launched with the
        // AFTER_FORCE_FINISH action.
        String action = getIntent().getAction();
        if (action != null && action.equals("jp.ne.talsalin.phs.dialer.intent.action.AFTER_FORCE_FINISH")) {
            DialogUtil.showToast(getApplicationContext(), getString(R.string.force_hangup_message));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unhandled new intents switch tab only for an alias launch; for other components,
        // component stays null and switchTab ignores it.
        if (handleIntent(intent) == false) {
            String component = null;
            if (intent.getComponent().getClassName().equals("jp.ne.talsalin.phs.dialer.ContactsAlias")) {
                component = "contacts";
            }
            else if (intent.getComponent().getClassName().equals("jp.ne.talsalin.phs.dialer.PhoneAlias")) {
                component = "phone";
            }
            switchTab(component);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refresher set in onResume while the activity is not in the foreground.
        WidgetController.getInstance().setWidgetRefresher(null);
        closeContextMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        WidgetController.getInstance().setWidgetRefresher(statusWidget);
        if (CallController.getInstance() != null){
            CallController.getInstance().showPhoneActivity();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        AppLog.logDebugWithArgs("called.", tabId, tabHost.getCurrentTab());
        FragmentManager manager = getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tabId);
        // Both checks are needed. After recreation, the manager can hold a restored fragment
        // without a map entry, and a just-committed fragment is in the map before the manager can
        // find it.
        if (fragment == null || fragments.get(tabId) == null) {
            if (tabId.equals("phone")) {
                addPhoneFragment(manager);
            }
            else if (tabId.equals("calllog")) {
                addCallLogFragment(manager);
            }
            else if (tabId.equals("contacts")) {
                addContactsFragment(manager);
            }
            else if (tabId.equals("favorite")) {
                addFavoritesFragment(manager);
            }
        }

        ((TabFragment)fragments.get(tabId)).onReselected();
    }
}
