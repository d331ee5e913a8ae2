/*
 * Checks BTPhsActivity without a router link. The launcher alias opens four tabs with phone
 * showing and asks for BTService. The contacts alias selects the contacts tab. Dial, call-list and
 * tel view intents, resolved through the manifest as the system would, select their tabs. The help
 * and settings menus start the expected VIEW intents.
 */
package jp.ne.talsalin.phs.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.ne.talsalin.phs.dialer.setting.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class BTPhsActivityTest {

    @Test
    public void launcherOpensTheMainScreenWithFourTabsAndStartsTheService() throws Exception {
        AppHost host = new AppHost();
        BTPhsActivity activity = host.launch(host.launcher("PhoneAlias"));

        // getSpecByTag returns null for a tab that was never added, and the tag names the failing
        // tab.
        for (String tab : new String[] {"phone", "calllog", "contacts", "favorite"})
            assertNotNull(tab, shadowOf(activity.tabHost).getSpecByTag(tab));
        assertEquals("phone", activity.tabHost.getCurrentTabTag());
        assertTrue(activity.getFragmentManager().findFragmentByTag("phone").isVisible());
        // The launch only queues the service start. The service itself isn't created, because
        // runStartedServices is never called here.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(BTService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void contactsAliasAndTheDialViewAndCallLogIntentsOpenTheirTabs() throws Exception {
        AppHost host = new AppHost();
        ActivityController<BTPhsActivity> controller = Robolectric.buildActivity(BTPhsActivity.class, host.launcher("ContactsAlias")).setup();
        BTPhsActivity activity = controller.get();
        assertEquals("contacts", activity.tabHost.getCurrentTabTag());

        // Each intent as the system delivers it to the open screen: resolved by the manifest.
        Intent[] intents = {new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0312345678")),
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0398765432"))};
        // Expected tab for each intent in turn: dial goes to phone, the call list to calllog, and
        // viewing a tel number to phone.
        String[] tabs = {"phone", "calllog", "phone"};
        for (int i = 0; i < intents.length; i++) {
            // The manifest's target can be an alias rather than BTPhsActivity, so the resolved
            // name is set as the component before the intent is delivered to the open screen.
            ResolveInfo target = host.app.getPackageManager().resolveActivity(intents[i], 0);
            controller.newIntent(intents[i].setComponent(new ComponentName(host.app, target.activityInfo.name)));
            // Lets the tab switch, posted to the main looper, run before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], activity.tabHost.getCurrentTabTag());
            assertTrue(activity.getFragmentManager().findFragmentByTag(tabs[i]).isVisible());
        }
        TextView number = (TextView) activity.findViewById(R.id.etPhoneNum);
        // Non-digits are stripped because the field may show the number formatted. Finding
        // 0398765432 means the last VIEW intent replaced the dialed 0312345678.
        assertEquals("0398765432", number.getText().toString().replaceAll("[^0-9]", ""));
    }

    @Test
    public void helpMenuOpensTheHelpPageAndSettingsOpenTheMarketRating() throws Exception {
        AppHost host = new AppHost();
        BTPhsActivity activity = host.launch(host.launcher("PhoneAlias"));

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(host.app.getString(R.string.help_uri), help.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        // Robolectric records started activities without launching them, so the settings screen is
        // built from the intent the menu started.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference rating = screen.findPreference("market_rating");
        // Calls the preference's click listener directly, with no view click.
        rating.getOnPreferenceClickListener().onPreferenceClick(rating);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.ne.talsalin.phs.dialer", market.getDataString());
    }
}
