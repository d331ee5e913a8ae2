/*
 * Observes a content URI for a ContactManager. Each change notification passes through to the base
 * class and logs the selfChange flag at debug level. The Handler given to the constructor decides
 * which thread runs onChange.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.database.ContentObserver;
import android.os.Handler;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * コンタクトDBの変更を検出するオブザーバ.
 * 
 */
class ContactsObserver extends ContentObserver {
    
    final ContactManager owner;

    ContactsObserver(ContactManager owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AppLog.logDebugWithArgs("called.", selfChange);
    }
    
}
