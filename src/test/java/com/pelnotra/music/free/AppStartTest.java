package com.pelnotra.music.free;

import static org.junit.Assert.assertTrue;

import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.mainui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityShowsTheFiveTabsAndTheMiniPlayerWithTheAppName() throws Exception {
        Device device = new Device(null);
        device.start(MainActivity.class);
        List<String> texts = device.texts();
        for (String tab : new String[]{"CLOUD", "LOCAL", "RECENTS", "ARTIST", "ALBUM"}) {
            assertTrue(tab + " in " + texts, texts.contains(tab));
        }
        assertTrue(texts.toString(), texts.contains(device.app.getString(R.string.app_name)));
    }
}
