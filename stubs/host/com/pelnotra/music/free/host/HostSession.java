/*
 * Host code, not a test: one run of the app under Robolectric (the device's stand-in), driven by
 * the step file that AppHost names. Each line is one step; '#' starts a comment.
 */
package com.pelnotra.music.free.host;

import com.pelnotra.music.free.AppPrefs;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.utils.ChannelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs one scripted session of the app from the step file named by the host.steps property, in
 * three passes over its lines. The first pass writes the "wav" lines' files into the host.music
 * folder. The second hands "signature" lines to the Device before MainActivity starts. The last
 * echoes each remaining non-comment line and runs it through step(), which throws
 * IllegalArgumentException on an unknown step name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HostSession {

    @Test
    public void run() throws Exception {
        File steps = new File(System.getProperty("host.steps"));
        String music = System.getProperty("host.music");
        java.util.List<String> lines = Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8);
        // "wav NAME SECONDS TITLE|ARTIST|ALBUM" lines make the music folder's files before start
        for (String line : lines) {
            String[] p = line.trim().split("\\s+", 4);
            if (!p[0].equals("wav")) continue;
            String[] tags = (p.length > 3 ? p[3] : "").split("\\|", -1);
            WavWriter.write(new File(music, p[1]), Integer.parseInt(p[2]), tag(tags, 0), tag(tags, 1), tag(tags, 2));
        }
        Device device = new Device(music.isEmpty() ? null : new File(music));
        for (String line : lines) {
            // "signature HEX" lines set the package's signing certificate before start
            if (line.trim().startsWith("signature ")) device.signature(line.trim().substring(10).trim());
        }
        device.start(MainActivity.class);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("wav ") || line.startsWith("signature ")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            step(device, parts[0], arg);
        }
    }

    private static void step(Device device, String name, String arg) throws Exception {
        switch (name) {
            case "tap": device.tap(arg); break;
            case "tap-text": device.tapText(arg); break;
            case "tap-in": device.tapIn(arg.split("\\s+", 2)[0], arg.split("\\s+", 2)[1]); break;
            case "toast": System.out.println("  " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); break;
            case "remove-file": System.out.println("  removed " + new File(System.getProperty("host.music"), arg).delete()); break;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                device.type(p[0], p.length > 1 ? p[1] : "");
                break;
            }
            case "back": device.back(); break;
            case "swipe": {
                String[] p = arg.split("\\s+");
                device.swipe(p[0], Integer.parseInt(p[1]));
                break;
            }
            case "broadcast": device.broadcast(arg); break;
            case "wait": device.waitMs(Long.parseLong(arg)); break;
            case "real-wait": device.realWait(Long.parseLong(arg)); break;
            case "network": device.network(arg); break;
            case "wallpaper": device.wallpaper(arg); break;
            case "shot": device.screenshot(new File(arg)); System.out.println("saved " + arg); break;
            case "texts": print(device.texts()); break;
            case "notification": print(device.notificationTexts()); break;
            case "notification-tap": device.tapNotification(arg); break;
            case "client-ids": com.pelnotra.music.free.RemoteConfig.setClientIds(java.util.Arrays.asList(arg.split(","))); break;
            case "refresh": org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(8, java.util.concurrent.TimeUnit.HOURS); device.settle(); break;
            case "requests": synchronized (device.api.requests) { print(device.api.requests); device.api.requests.clear(); } break;
            case "seek": device.seek(arg.split("\\s+")[0], Integer.parseInt(arg.split("\\s+")[1])); break;
            case "call": device.call(arg); break;
            case "audio-focus": device.audioFocus(arg); break;
            case "channel": System.out.println("  stored " + AppPrefs.getStag() + ", getChannel() " + ChannelUtils.getChannel()); break;
            default: throw new IllegalArgumentException("unknown step: " + name);
        }
    }

    private static String tag(String[] tags, int i) {
        return i < tags.length && !tags[i].isEmpty() ? tags[i] : null;
    }

    private static void print(java.util.List<String> lines) {
        for (String line : lines) System.out.println("  " + line);
    }
}
