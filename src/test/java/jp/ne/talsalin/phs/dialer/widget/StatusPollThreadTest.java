/*
 * Checks that once the app is connected, a status poll that fails is reported to the user as a
 * toast whose text begins with the fatal error message.
 */
package jp.ne.talsalin.phs.dialer.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.Links;
import jp.ne.talsalin.phs.dialer.R;

@RunWith(RobolectricTestRunner.class)
public class StatusPollThreadTest {

    @Test
    public void aPollThatFailsIsReportedInAToast() throws Exception {
        AppHost host = new AppHost();
        host.connect();
        // With no task to tell whether the home screen is on top, the next poll fails.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // Clearing earlier toasts first means the wait below can only end on a toast shown after
        // the tasks were emptied, so a toast from connecting cannot pass the test.
        ShadowToast.reset();
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        org.junit.Assert.assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.fatal_error_message)));
    }
}
