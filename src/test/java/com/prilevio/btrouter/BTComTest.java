package com.prilevio.btrouter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTComTest {

    @Test
    public void confSyncResponseReachesListenerWithTheRoutersValues() throws Exception {
        RouterLink link = new RouterLink().connect();
        link.router.model = "PR-7";
        link.router.ownNumber = "07099998888";
        link.router.antenna = 5;
        link.router.battery = 2;
        link.router.irmMode = 1;
        link.router.airMode = 2;
        link.router.testMode = 1;

        assertEquals(0, link.btCom.requestBcConfSync(false, (short) 2026, (byte) 12, (byte) 14, (byte) 9, (byte) 0, (byte) 0));

        ConfSyncInfo info = (ConfSyncInfo) link.awaitCall("responseUiConfSync")[1];
        assertEquals("PR-7", info.getModelName());
        assertEquals("07099998888", info.getTelNumber());
        assertEquals(5, info.getAntLevel());
        assertEquals(2, info.getBatLevel());
        assertEquals(1, info.getIrmModeStatus());
        assertEquals(2, info.getAirModeStatus());
        assertEquals(1, info.getTestModeStatus());
    }
}
