/*
 * Shows or hides the soft keyboard for the search activity's searchView as focus changes. On
 * gaining focus, it sets the window's soft input mode to always visible and asks the input method
 * manager to show the keyboard. On losing focus, it only asks to hide the keyboard using
 * searchView's window token.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * フォーカスが変化する毎に呼び出される<br>
 * （キーボードの表示・非表示切替）.
 * 
 */
class SearchFocusListener implements View.OnFocusChangeListener {
    final ContactSearchActivity activity;
    SearchFocusListener(ContactSearchActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        AppLog.logDebugWithArgs("called.", hasFocus);

        if(hasFocus) {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);           
            imm.showSoftInput(activity.searchView, InputMethodManager.SHOW_FORCED);
        }
        else {
            // Unlike FragmentFocusListener, this branch leaves the window's soft input mode at
            // always visible.
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
}
