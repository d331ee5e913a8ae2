/*
 * Checks the home-screen widget against the router link and the widget's two buttons. The Launcher
 * shadow forwards updates sent for the whole provider to every widget of it, so the views from
 * getViewFor follow what the app sends. Before connect the widget must show Bluetooth off; after
 * connect it must show the link, antenna and battery icons. Each button must open BTPhsActivity on
 * its tab.
 */
package jp.ne.talsalin.phs.dialer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.Links;
import jp.ne.talsalin.phs.dialer.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialerWidgetTest.Launcher.class)
public class DialerWidgetTest {

    /** The home screen: it shows what the app sends to all its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the update to every widget id of the provider, so getViewFor reflects updates
            // the app addresses by ComponentName.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static int icon(View widget, int id) {
        // getCreatedFromResId gives the drawable's resource id, which can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheRouterLinkAndItsButtonsOpenThePhoneAndContactsTabs() throws Exception {
        AppHost host = new AppHost();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));
        // Created before connect, so its first views show the state with no router.
        int widget = home.createWidget(DialerWidget.class, R.layout.widget);
        assertEquals(R.drawable.widgeticon_bluetooth_off, icon(home.getViewFor(widget), R.id.ivPictoBluetooth));

        host.connect();
        assertEquals(R.drawable.widgeticon_bluetooth_normal, icon(home.getViewFor(widget), R.id.ivPictoBluetooth));
        assertEquals(R.drawable.widgeticon_antenna3, icon(home.getViewFor(widget), R.id.ivPictoAntenna));
        assertEquals(R.drawable.widgeticon_battery3, icon(home.getViewFor(widget), R.id.ivPictoBattery));

        int[] buttons = {R.id.bPhone, R.id.bContacts};
        String[] tabs = {"phone", "contacts"};
        for (int i = 0; i < buttons.length; i++) {
            // Fetched again on each pass, since every update replaces the widget's views.
            home.getViewFor(widget).findViewById(buttons[i]).performClick();
            // The button's intent is started from the application, so the application's shadow
            // records it.
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            BTPhsActivity activity = Robolectric.buildActivity(BTPhsActivity.class, opened).setup().get();
            assertEquals(tabs[i], ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        }
    }
}
