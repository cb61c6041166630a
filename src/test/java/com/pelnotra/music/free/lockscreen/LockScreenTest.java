/*
 * Robolectric tests for the lock screen. Each test writes two WAV songs into a temporary folder,
 * starts the main screen, and waits until the library lists both songs before it drives playback
 * and screen-off broadcasts. The first test checks the clock, date, song and play state shown on
 * the lock screen, the wallpaper background darkened by half, and the next, previous, pause and
 * swipe controls. The second checks that the screen opens only while something plays and closes
 * again when nothing does. The third pins the clock and checks the weekday and month names.
 */
package com.pelnotra.music.free.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.host.WavWriter;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    private PlayerClient player() {
        return PlayerClient.getInstance();
    }

    private void start() throws Exception {
        File music = tmp.newFolder("music");
        // The two songs differ in title and artist, so a change of track shows up in the screen's
        // texts.
        WavWriter.write(new File(music, "a.wav"), 180, "Morning Light", "Ana Ray", "First Album");
        WavWriter.write(new File(music, "b.wav"), 200, "Night Drive", "Bo Lee", "Second Album");
        device = new Device(music);
        device.start(MainActivity.class);
        // The library fills in as the folder is scanned; this checks up to 100 times, 50 ms apart,
        // until both songs are listed, then goes on either way.
        for (int i = 0; i < 100 && MusicLibManager.getInstance().getLocalMusic().size() < 2; i++) device.realWait(50);
    }

    private void play() {
        // Starts the whole local list at its first song; the pause that follows gives playback
        // time to begin before the checks.
        player().playList(MusicLibManager.getInstance().getLocalMusic(), 0);
        device.waitMs(300);
    }

    @Test
    public void screenOffWhilePlayingShowsTheLockScreenOverTheDarkenedWallpaper() throws Exception {
        start();
        play();
        File wall = tmp.newFile("wall.png");
        Bitmap image = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // A single solid colour makes any pixel a fair sample: darkened by half, rgb(64, 128, 192)
        // should become about 32, 64, 96.
        image.eraseColor(Color.rgb(64, 128, 192));
        try (FileOutputStream out = new FileOutputStream(wall)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        device.wallpaper(wall.getPath());
        // The lock screen is expected to open on screen-off only because a song is playing.
        device.broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(device.top() instanceof LockScreenActivity);
        String first = player().getCurrentMusic().getDisplayTitle();
        List<String> texts = device.texts();
        // Index 1 is the clock as two digits, a colon and two digits, and index 2 is the date, for
        // example "Sunday,March 2", with no space after the comma.
        assertTrue(texts.get(1).matches("\\d\\d:\\d\\d"));
        assertTrue(texts.get(2).matches("[A-Z][a-z]+day,[A-Z][a-z]+ \\d{1,2}"));
        assertTrue(texts.contains(first) && texts.contains(player().getCurrentMusic().getArtistName()));
        assertTrue(device.find("bt_play").isSelected());
        device.waitMs(100);
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount()); // the slide hint's
        // the blur library is absent here: the wallpaper, cropped to the screen, is darkened by half
        Bitmap bkg = ((BitmapDrawable) ((ImageView) device.find("iv_bkg")).getDrawable()).getBitmap();
        // Takes the centre pixel; the tolerance of 2 allows for rounding in the darkening and in
        // decoding the PNG.
        int pixel = bkg.getPixel(bkg.getWidth() / 2, bkg.getHeight() / 2);
        assertEquals(32, Color.red(pixel), 2);
        assertEquals(64, Color.green(pixel), 2);
        assertEquals(96, Color.blue(pixel), 2);

        device.tap("bt_next");
        device.waitMs(300);
        String second = player().getCurrentMusic().getDisplayTitle();
        // With two songs in the list, next must give a different title.
        assertNotEquals(first, second);
        assertTrue(device.texts().contains(second));
        device.tap("bt_pre");
        device.waitMs(300);
        assertEquals(first, player().getCurrentMusic().getDisplayTitle());
        device.tap("bt_play");
        // The play button's selected state must follow playback, so after the tap both must be
        // off.
        assertFalse(player().isPlaying() || device.find("bt_play").isSelected());
        // Swiping the pager to page 0 is expected to dismiss the lock screen, and the slide hint's
        // animator must stop with it.
        device.swipe("pager", 0);
        assertTrue(device.top() instanceof MainActivity);
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
        device.close();
    }

    @Test
    public void nothingPlayingOpensNoLockScreenAndClosesAnOpenOneWithoutWallpaper() throws Exception {
        start();
        // Nothing plays yet, so screen-off must leave the main screen on top.
        device.broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(device.top() instanceof MainActivity);
        play();
        device.broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(device.top() instanceof LockScreenActivity);
        // This test sets no wallpaper, so the background image stays empty.
        assertNull(((ImageView) device.find("iv_bkg")).getDrawable());
        // Pauses playback, so nothing plays from here on.
        device.tap("bt_play");
        // shown again (a new start, then the one below it resumes) while nothing plays: both close
        device.app.startActivity(new Intent(device.app, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Lets the new start and the resume of the lock screen below it run through before the top
        // activity is checked.
        device.settle();
        assertTrue(device.top() instanceof MainActivity);
        device.close();
    }

    @Test
    @Config(instrumentedPackages = "com.pelnotra.music.free.lockscreen") // its clock reads the app's clock
    public void dateNamesTheWeekdayFromMondayToSundayAndTheMonth() throws Exception {
        start();
        play();
        device.broadcast(Intent.ACTION_SCREEN_OFF);
        // March 2, 2031 falls on a Sunday and December 1, 2031 on a Monday, the two ends of a week
        // that runs from Monday to Sunday.
        assertEquals("Sunday,March 2", dateOn(2031, Calendar.MARCH, 2));
        assertEquals("Monday,December 1", dateOn(2031, Calendar.DECEMBER, 1));
        device.close();
    }

    private String dateOn(int year, int month, int day) {
        Calendar noon = Calendar.getInstance();
        // Clearing first zeroes the seconds and milliseconds, so the time is exactly noon, well
        // away from either midnight.
        noon.clear();
        noon.set(year, month, day, 12, 0);
        // Sets the current time the test environment reports; the time-tick broadcast then makes
        // the lock screen show its date again for that time.
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
        device.broadcast(Intent.ACTION_TIME_TICK);
        return ((TextView) device.find("tv_date")).getText().toString();
    }
}
