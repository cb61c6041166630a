/*
 * Host helper (not a test): makes the audio files that stand in for music on the device's
 * storage — a silent PCM WAV (8000 Hz, mono, 8-bit; 8000 bytes a second) with an optional
 * LIST/INFO chunk holding INAM (title), IART (artist) and IPRD (album), which WavInfo and
 * MediaStoreStandIn read back. Used by tests and by the README's example to make input.
 */
package com.pelnotra.music.free.host;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class WavWriter {
    public static final int SAMPLE_RATE = 8000;

    private WavWriter() {}

    /** Writes {@code seconds} of silence; a null or empty title, artist or album is left out. */
    public static File write(File file, int seconds, String title, String artist, String album)
            throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        tag(info, "INAM", title);
        tag(info, "IART", artist);
        tag(info, "IPRD", album);
        int listSize = info.size() == 0 ? 0 : 8 + 4 + info.size();
        long dataSize = (long) seconds * SAMPLE_RATE;
        long riffSize = 4 + (8 + 16) + listSize + 8 + dataSize + (dataSize & 1);

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 1 << 16)) {
            ascii(out, "RIFF");
            u32(out, riffSize);
            ascii(out, "WAVE");
            ascii(out, "fmt ");
            u32(out, 16);
            u16(out, 1);               // PCM
            u16(out, 1);               // mono
            u32(out, SAMPLE_RATE);     // sample rate
            u32(out, SAMPLE_RATE);     // byte rate = rate * channels * bytes per sample
            u16(out, 1);               // block align
            u16(out, 8);               // bits per sample
            if (listSize > 0) {
                ascii(out, "LIST");
                u32(out, listSize - 8);
                ascii(out, "INFO");
                info.writeTo(out);
            }
            ascii(out, "data");
            u32(out, dataSize);
            byte[] silence = new byte[SAMPLE_RATE];
            Arrays.fill(silence, (byte) 0x80); // 8-bit PCM is unsigned: 128 is silence
            for (int i = 0; i < seconds; i++) out.write(silence);
            if ((dataSize & 1) != 0) out.write(0);
        }
        return file;
    }

    /** One INFO sub-chunk: UTF-8 text with a NUL terminator, padded to an even size. */
    private static void tag(ByteArrayOutputStream out, String id, String value)
            throws IOException {
        if (value == null || value.isEmpty()) return;
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        ascii(out, id);
        u32(out, text.length + 1);
        out.write(text);
        out.write(0);
        if (((text.length + 1) & 1) != 0) out.write(0);
    }

    private static void ascii(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void u16(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void u32(OutputStream out, long v) throws IOException {
        for (int i = 0; i < 4; i++) out.write((int) (v >>> (8 * i)) & 0xff);
    }
}
