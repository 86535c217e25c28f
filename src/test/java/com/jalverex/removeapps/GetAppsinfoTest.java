/*
 * Checks how GetAppsinfo handles a package that the Robolectric package manager does not know: the
 * icon falls back to the launcher mipmap, and the name and install date come back as empty
 * strings.
 */
package com.jalverex.removeapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetAppsinfoTest {
    @Test
    public void packageNotInstalledGetsLauncherIconAndEmptyNameAndDate() {
        GetAppsinfo appsinfo = new GetAppsinfo(RuntimeEnvironment.getApplication());
        // Robolectric records which resource id a drawable was built from, so the icon is checked
        // without comparing bitmaps.
        assertEquals(R.mipmap.ic_launcher,
                shadowOf(appsinfo.getAppIconByPackageName("com.not.installed")).getCreatedFromResId());
        assertEquals("", appsinfo.GetAppName("com.not.installed"));
        assertEquals("", appsinfo.Instaldate("com.not.installed"));
    }
}
