/*
 * Holds the behaviour shared by the call screens: writing the title view, swallowing BACK, hiding
 * every menu item unless a subclass shows some, and handling the three call menu items. The
 * profile dialog opened from the menu is kept in a static field so it can be closed once the voice
 * path reports sound.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ProfileViewHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;
import jp.ne.talsalin.phs.dialer.widget.StatusBarNotifier;

/**
 * 電話をしている時のアプリケーションの機能<br>
 */
public class CallScreenBase extends Flow {

    /**
     * Shared by all instances; set by showProfileDialog and cleared after dismissal.
     */
    static AlertDialog profileDialog;

    public void setTitle(int resId) {
        TextView title = (TextView) getActivity().findViewById(R.id.title);
        title.setText(resId);
    }

    /**
     * Acts only on a change to sound while a dialog is open; nulling the field makes later calls
     * skip.
     */
    @Override
    public void onVoicePathChanged(boolean onSound) {
        if (onSound && profileDialog != null) {
            profileDialog.dismiss();
            profileDialog = null;
        }
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        AppLog.logDebugWithArgs("called.", keyCode, event);
        boolean consumed = true;
        switch (keyCode) {
        // BACK is consumed and ignored, so Flow's onKey never receives it.
        case KeyEvent.KEYCODE_BACK:
            break;
        default:
            consumed = super.onKey(keyCode, event);
        }
        return consumed;
    }

    /**
     * Hides every item and returns false, so no menu appears; ActiveCallScreen and CallingScreen
     * override this to show items.
     */
    @Override
    public boolean prepareMenu(Menu menu) {
        AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.", menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return false;
    }

    @Override
    public boolean selectMenuItem(MenuItem item) {
        AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.",
                item);
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.menu_self_telephone: {
            showProfileDialog();

            break;
        }
        case R.id.menu_history_reference: {
            getActivity().startActivity(IntentFactory.callLogIntent());
            break;
        }
        case R.id.menu_telephone_reference: {
            getActivity().startActivity(IntentFactory.contactsViewIntent());
            break;
        }
        default: {
            consumed = super.selectMenuItem(item);
            break;
        }
        }
        return consumed;
    }

    /**
     * Leaves only the own-profile item visible; a caller may show others again afterwards, as
     * ActiveCallScreen does.
     */
    protected void setMenuVisibility(Menu menu) {
        AppLog.logDebugWithArgs(getClass().getSimpleName() + ":called.",
                menu);
        MenuItem item;
        item = menu.findItem(R.id.menu_self_telephone);
        item.setVisible(true);
        item = menu.findItem(R.id.menu_history_reference);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_telephone_reference);
        item.setVisible(false);
    }

    /**
     * Stops the in-call notification, shows the bt_disconected string as a toast, then finishes
     * the flow.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(getClass().getSimpleName() + ":called.");
        StatusBarNotifier.getInstance().stopInCallNotification();
        DialogUtil.showToast(getActivity().getApplicationContext(),
                getActivity().getString(R.string.bt_disconected));
        finishFlow();
    }

    /**
     * The dialog returned by DialogUtil is kept so onVoicePathChanged can close it.
     */
    void showProfileDialog() {
        // get Profile View
        ProfileViewHelper helper =
                new ProfileViewHelper(getActivity());
        View profileView = helper.createProfileView();

        // Profile Dialog
        profileDialog = DialogUtil.showCustomDialog(getActivity(), android.R.drawable.ic_dialog_info,
                getActivity().getString(R.string.profile_title), profileView, DialogUtil.defaultCallback
        );
    }

}
