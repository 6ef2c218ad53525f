/*
 * Robolectric tests of the AppSettings singleton: tip flags are read and written as bit masks, and
 * the speed scale changes when the flying speed is set.
 */
package com.melnovio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void tipBitsAreShownUntilTheirBoxIsTickedAndTheMaskCoversAll() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(settings.isTipUnchecked(31));
        settings.setTipUnchecked(4, false);
        assertFalse(settings.isTipUnchecked(4));
        assertTrue(settings.isTipUnchecked(2));
        // 31 is 1 + 2 + 4 + 8 + 16, so once bit 4 is cleared a check of 31 is false: a mask reads
        // true only while every bit in it is set.
        assertFalse(settings.isTipUnchecked(31));
        settings.setTipUnchecked(31, true);
        assertTrue(settings.isTipUnchecked(4));
        assertTrue(settings.isTipUnchecked(32));
    }

    @Test
    public void speedScaleFollowsTheFlyingSpeed() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0.7f, settings.getSpeedScale(), 1e-6);
        settings.setFlyingSpeed(50);
        // The default scale is 0.7, and a flying speed of 50 gives 0.5.
        assertEquals(0.5f, settings.getSpeedScale(), 1e-6);
    }
}
