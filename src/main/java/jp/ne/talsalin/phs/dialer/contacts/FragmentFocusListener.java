/*
 * Shows or hides the soft keyboard for the fragment's searchView as focus changes on the view it
 * is attached to. On gaining focus, it sets the window's soft input mode to always visible and
 * asks the input method manager to show the keyboard for searchView. On losing focus, it resets
 * the mode to unspecified and hides the keyboard using searchView's window token. getActivity must
 * be non-null, so this works only while the fragment is attached.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * フラグメント部分のフォーカスが変化する毎に呼び出される<br>
 * （キーボードの表示・非表示切替）.
 * 
 */
class FragmentFocusListener implements View.OnFocusChangeListener {
    final ContactsFragment fragment;
    FragmentFocusListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        AppLog.logDebugWithArgs("called.", hasFocus);

        if(hasFocus) {
            // The window mode keeps the keyboard up when the window regains input focus, and the
            // showSoftInput call below opens it right away.
            fragment.getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);           
            // The request targets searchView, not the view v whose focus changed.
            imm.showSoftInput(fragment.searchView, InputMethodManager.SHOW_FORCED);
        }
        else {
            // The window goes back to the default mode, so the keyboard stays down on return.
            fragment.getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragment.searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
}
