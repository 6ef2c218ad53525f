/*
 * Checks under Robolectric that the fixed numbers in ResourceIds resolve to the app's own
 * resources: the app-name string by its text, and one string and one drawable by their entry
 * names.
 */
package com.dalrorio.remote;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void fixedNumbersNameTheirResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("AirDuo", app.getString(ResourceIds.Strings.app_name));
        assertEquals("upd_failed", app.getResources().getResourceEntryName(ResourceIds.Strings.upd_failed));
        assertEquals("img_esultra", app.getResources().getResourceEntryName(ResourceIds.Drawables.img_esultra));
    }
}
