package com.pelnotra.music.free.utils;

import static org.junit.Assert.assertEquals;

import com.pelnotra.music.free.AppPrefs;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.mainui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private static final String CERT = "308201a2308201";

    @Test
    public void theAppsStartStoresTheFirstFiveCharactersOfAnUnlistedCertificatesHash() throws Exception {
        Device device = new Device(null);
        device.signature(CERT);
        device.start(MainActivity.class);
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(new BigInteger(CERT, 16).toByteArray()))
                .toString(36);
        assertEquals(md5.substring(0, 5), AppPrefs.getStag());
        assertEquals(md5.substring(0, 5), ChannelUtils.getChannel());
        device.close();
    }

    /** Hashes a certificate to its own bytes read as text, so a test can give the hash it needs. */
    @Implements(SignatureHasher.class)
    public static class ShadowTextHasher {
        @Implementation
        protected static String hash(byte[] data) {
            return new String(data, StandardCharsets.US_ASCII);
        }
    }

    @Test
    @Config(instrumentedPackages = "com.pelnotra.music.free.utils", shadows = ShadowTextHasher.class)
    public void listedHashesMapToTheirTagsAndAStoredTagWins() throws Exception {
        Device device = new Device(null);
        String[][] tags = {{"6lj1wmwkqbyf42q7iu1y2n42o", "r1"}, {"2wioi4tb9idxctczzhx8jk2pa", "r1"},
                {"3ya3kmvchr0sy572vwothpb3c", "r2"}, {"4xdm7oblwioop9e9sihzdiceo", "d1"},
                {"6q2f72pbvsundumlbh8qo54ta", "d2"}};
        for (String[] hashAndTag : tags) {
            AppPrefs.setStag(null);
            device.signature(hex(hashAndTag[0]));
            assertEquals(hashAndTag[1], ChannelUtils.getChannel());
        }
        device.signature(hex("6lj1wmwkqbyf42q7iu1y2n42o"));
        assertEquals("d2", ChannelUtils.getChannel());
        device.close();
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
