/*
 * Robolectric test that starts the main screen with no music folder and checks that the five tab
 * titles appear in their fixed order and that the mini player shows the app's name.
 */
package com.pelnotra.music.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.mainui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityShowsTheFiveTabsAndTheMiniPlayerWithTheAppName() throws Exception {
        // No music folder is passed, so the check runs without any songs.
        Device device = new Device(null);
        device.start(MainActivity.class);
        TabLayout tabs = (TabLayout) device.find("view_tab_layout");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("CLOUD", "LOCAL", "RECENTS", "ARTIST", "ALBUM"), titles);
        // isShown is true only when the view and every one of its ancestors are visible, not
        // merely present in the layout.
        assertTrue(device.find("tv_app_name").isShown());
        // Looks the name up from the string resource so the check follows whatever value the
        // resource holds.
        assertTrue(device.texts().contains(device.app.getString(R.string.app_name)));
        device.close();
    }
}
