/*
 * Stand-in for part of the device's media framework (host code, not a test): reads what
 * Android's media scanner and decoder would read from a PCM WAV file — its duration from the
 * RIFF header (fmt byte rate, data chunk size) and its title, artist and album from the
 * LIST/INFO chunk (INAM, IART, IPRD). Used by MediaStoreStandIn and the MediaPlayer setup.
 */
package com.pelnotra.music.free.host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class WavInfo {
    /** Duration in ms; title, artist, album are null where the file has no such tag. */
    public final long durationMs;
    public final String title, artist, album;

    private WavInfo(long durationMs, String title, String artist, String album) {
        this.durationMs = durationMs;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    /** Duration in ms, or 0 when the file is not a readable WAV. */
    public static long durationMs(File file) {
        WavInfo info = read(file);
        return info == null ? 0 : info.durationMs;
    }

    /** Parses the file's RIFF chunks; null when it is not a readable WAV. */
    public static WavInfo read(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length < 12 || !"RIFF".equals(id(in, 0)) || !"WAVE".equals(id(in, 8)))
                return null;
            long byteRate = 0, dataSize = -1;
            String title = null, artist = null, album = null;
            long pos = 12;
            while (pos + 8 <= length) {
                String id = id(in, pos);
                long size = u32(in, pos + 4);
                long body = pos + 8;
                if ("fmt ".equals(id) && size >= 16) {
                    byteRate = u32(in, body + 8);
                } else if ("data".equals(id)) {
                    // Streaming writers may leave 0xFFFFFFFF here: take no more than is on disk.
                    dataSize = Math.min(size, length - body);
                } else if ("LIST".equals(id) && size >= 4 && "INFO".equals(id(in, body))) {
                    long end = Math.min(body + size, length);
                    long p = body + 4;
                    while (p + 8 <= end) {
                        String tag = id(in, p);
                        long n = Math.min(u32(in, p + 4), end - p - 8);
                        String text = text(in, p + 8, (int) n);
                        if ("INAM".equals(tag)) title = text;
                        else if ("IART".equals(tag)) artist = text;
                        else if ("IPRD".equals(tag)) album = text;
                        p = next(in, p + 8, n, end);
                    }
                }
                pos = next(in, body, size, length);
            }
            if (byteRate <= 0 || dataSize < 0) return null;
            return new WavInfo(dataSize * 1000 / byteRate, title, artist, album);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Where the chunk after one of {@code size} bytes at {@code body} starts. RIFF pads odd
     * chunks with one byte; some writers omit it, so the unpadded spot is taken when only it
     * holds what looks like a chunk header (printable id, size that fits).
     */
    private static long next(RandomAccessFile in, long body, long size, long end)
            throws IOException {
        long plain = body + size;
        if ((size & 1) == 0) return plain;
        if (!looksLikeChunk(in, plain + 1, end) && looksLikeChunk(in, plain, end)) return plain;
        return plain + 1;
    }

    private static boolean looksLikeChunk(RandomAccessFile in, long at, long end)
            throws IOException {
        if (at + 8 > end) return false;
        String id = id(in, at);
        for (int i = 0; i < 4; i++) {
            char c = id.charAt(i);
            if (c < 0x20 || c > 0x7e) return false;
        }
        return "data".equals(id) || at + 8 + u32(in, at + 4) <= end;
    }

    private static String id(RandomAccessFile in, long at) throws IOException {
        byte[] b = new byte[4];
        in.seek(at);
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static long u32(RandomAccessFile in, long at) throws IOException {
        byte[] b = new byte[4];
        in.seek(at);
        in.readFully(b);
        return (b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24;
    }

    /** INFO text: UTF-8 (plain ASCII reads the same), cut at the first NUL, trimmed; "" -> null. */
    private static String text(RandomAccessFile in, long at, int n) throws IOException {
        byte[] b = new byte[Math.max(n, 0)];
        in.seek(at);
        in.readFully(b);
        int len = 0;
        while (len < b.length && b[len] != 0) len++;
        String s = new String(b, 0, len, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? null : s;
    }
}
