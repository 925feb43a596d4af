/*
 * Robolectric tests of AppShare's feature locks and its dash-separated config, which is stored in
 * prefs as AppShare_Config and read back by init. Install and last-reset times are kept in prefs
 * in milliseconds, so tests move days by backdating those values, and getInstallDays and
 * getResetDays derive whole days from them. Features are addressed by index 0 to 2.
 */
package com.sytetra.android.FacyCam.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShareTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void prefs() {
        PrefSave.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initWithoutStoredConfigLocksAllUntilShared() {
        // Without a stored config every feature starts locked and offers sharing. Sharing one
        // feature unlocks only that one, and resetShared locks it again.
        AppShare.init();
        assertEquals(0, AppShare.getInstallDays());
        assertEquals(0, AppShare.getResetDays());
        for (int i = 0; i < 3; i++) assertTrue(AppShare.isFeaLock(i));
        assertTrue(AppShare.isShowShare(AppShare.bestieIndex));
        AppShare.setShared(AppShare.bestieIndex);
        assertFalse(AppShare.isFeaLock(AppShare.bestieIndex));
        assertFalse(AppShare.isShowShare(AppShare.bestieIndex));
        assertTrue(AppShare.isFeaLock(AppShare.brushesIndex));
        AppShare.resetShared();
        assertTrue(AppShare.isFeaLock(AppShare.bestieIndex));
    }

    @Test
    public void storedConfigWaitsItsDaysAndResetsSharesWhenDue() {
        // The first field sets daysBeforeShare, here 3: at 0 install days nothing is locked, while
        // at 4 brushes is.
        PrefSave.setStr("AppShare_Config", "3-10-0-100-0-1-1");
        AppShare.init();
        assertFalse(AppShare.isShow5Star());
        assertFalse(AppShare.isFeaLock(AppShare.bestieIndex));
        assertFalse(AppShare.isFeaLock(AppShare.brushesIndex));
        PrefSave.setLong("AppShare_InstallTime", System.currentTimeMillis() - 4 * DAY);
        assertEquals(4, AppShare.getInstallDays());
        assertTrue(AppShare.isFeaLock(AppShare.brushesIndex));

        AppShare.setShared(AppShare.brushesIndex);
        // Setting the config again checks for a reset. Ten days since the last reset keeps the
        // share, while eleven days clears it and restarts the reset clock at 0.
        PrefSave.setLong("AppShare_ResetTime", System.currentTimeMillis() - 10 * DAY);
        AppShare.setShareConfig("3-10-1-100-0-1-1");
        assertEquals(1, AppShare.getShared(AppShare.brushesIndex));
        PrefSave.setLong("AppShare_ResetTime", System.currentTimeMillis() - 11 * DAY);
        AppShare.setShareConfig("3-10-1-100-0-1-1");
        assertEquals(0, AppShare.getShared(AppShare.brushesIndex));
        assertEquals(0, AppShare.getResetDays());
        assertTrue(AppShare.isShow5Star());
    }

    @Test
    public void shortConfigAndBadIndexesChangeNothing() {
        AppShare.setShareConfig("0-60-1-100-1-1-1");
        // A four-field config is ignored, and the stored string is kept.
        AppShare.setShareConfig("9-60-0-0");
        assertEquals(0, AppShare.daysBeforeShare);
        assertTrue(AppShare.isShow5Star());
        assertEquals("0-60-1-100-1-1-1", PrefSave.getStr("AppShare_Config"));
        // Indexes outside 0 to 2 report unlocked, and setShared ignores them.
        assertFalse(AppShare.isFeaLock(-1));
        assertFalse(AppShare.isFeaLock(3));
        AppShare.setShared(3);
        AppShare.setShared(-1);
        assertEquals(0, AppShare.getShared(3));
        // A negative sharePercent stops the share prompt from showing.
        AppShare.sharePercent = -1;
        assertFalse(AppShare.isShowShare(AppShare.bestieIndex));
    }
}
