/*
 * Checks that CallLogResources.addRejectNumber refuses a number an existing pattern already
 * covers. It also refuses any number once the reject list holds twenty entries. Each refusal shows
 * its own toast.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.RejectData;

@RunWith(RobolectricTestRunner.class)
public class CallLogResourcesTest {

    @Test
    public void rejectAddRefusesNumbersTheListCoversAndAFullList() throws Exception {
        AppHost host = new AppHost();
        RejectListDao.getInstance().insert(new RejectData("0312*"));
        // The pattern 0312* covers 03-1234-5678, so the hyphens play no part in the match.
        assertFalse(CallLogResources.addRejectNumber("03-1234-5678", host.app));
        assertEquals(host.app.getString(R.string.reject_overlap), ShadowToast.getTextOfLatestToast());
        // Nineteen adds plus the pattern make twenty entries; the next add is refused and the
        // count stays at twenty.
        for (int i = 1; i < 20; i++)
            assertTrue(CallLogResources.addRejectNumber("+8190" + (10000000 + i), host.app));
        assertEquals(20, RejectListDao.getInstance().getAll().size());
        assertFalse(CallLogResources.addRejectNumber("0459876543", host.app));
        assertEquals(host.app.getString(R.string.reject_overcount), ShadowToast.getTextOfLatestToast());
        assertEquals(20, RejectListDao.getInstance().getAll().size());
    }
}
