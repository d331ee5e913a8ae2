/*
 * Shows the contacts screen and, only while it is in the foreground, registers a PictoViewUpdater
 * as WidgetController's refresher.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.os.Bundle;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DebugLog;
import jp.ne.talsalin.phs.dialer.widget.PictoViewUpdater;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

public class ContactsActivity extends BaseActivity {

    PictoViewUpdater contactsWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logDebugWithArgs("intent :", getIntent().getAction(), getIntent().getData());
        DebugLog.logBundle(getIntent().getExtras());

        setContentView(R.layout.contacts_fill);

        // Created once here and registered again on each resume.
        contactsWidget = new PictoViewUpdater(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the refresher on pause means WidgetController does not update this paused
        // screen's widget.
        WidgetController.getInstance().setWidgetRefresher(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        WidgetController.getInstance().setWidgetRefresher(contactsWidget);
    }
}
