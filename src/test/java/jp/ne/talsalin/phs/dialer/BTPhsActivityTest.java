package jp.ne.talsalin.phs.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTPhsActivityTest {

    @Test
    public void launcherOpensTheMainScreenWithFourTabsAndStartsTheService() throws Exception {
        AppHost host = new AppHost();
        BTPhsActivity activity = host.launch(host.launcher("PhoneAlias"));

        for (String tab : new String[] {"phone", "calllog", "contacts", "favorite"})
            assertNotNull(tab, shadowOf(activity.tabHost).getSpecByTag(tab));
        assertEquals("phone", activity.tabHost.getCurrentTabTag());
        assertTrue(activity.getFragmentManager().findFragmentByTag("phone").isVisible());
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(BTService.class.getName(), service.getComponent().getClassName());
    }
}
