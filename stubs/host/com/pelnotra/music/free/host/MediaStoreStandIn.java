/*
 * Stand-in for the device's media store and decoder (host code, not a test). Robolectric has
 * no media scanner or decoder (its own "media" provider, FakeMediaProvider, starts empty):
 * this provider answers content://media audio queries from the files of one folder, as
 * Android's media scanner would have indexed them, and installMediaPlayer() gives
 * Robolectric's MediaPlayer the durations of those files.
 * Used by the host program and by tests; register it again in each test, because Robolectric
 * clears its provider and MediaPlayer tables between tests.
 */
package com.pelnotra.music.free.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class MediaStoreStandIn extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY; // "media"
    /** Duration answered for http(s) streams and other sources not decoded here. */
    public static final int STREAM_DURATION_MS = 200_000;
    /** MediaPlayer's prepare delay: onPrepared fires once the main looper's clock passes it. */
    public static final int PREPARE_DELAY_MS = 10;

    public static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DISPLAY_NAME};

    private static final String[] AUDIO_EXTENSIONS = {
            "wav", "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "amr", "wma", "mid", "3gp"};

    private final File folder;

    public MediaStoreStandIn(File folder) {
        this.folder = folder;
    }

    /**
     * Makes content://media queries reach a stand-in for {@code folder}, in the running
     * Robolectric environment (call again in each test).
     */
    public static MediaStoreStandIn register(File folder) {
        MediaStoreStandIn provider = new MediaStoreStandIn(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return provider;
    }

    /**
     * Answers MediaPlayer.setDataSource for any source (Robolectric throws
     * IllegalArgumentException for a source it was not told about): a WAV file's own duration.
     * Everything this host does not decode — http(s) streams (not fetched here), other
     * existing files, other kinds of source — gets a fixed STREAM_DURATION_MS. A file path
     * (plain or file://) to a missing file makes setDataSource throw FileNotFoundException,
     * as on a device. onPrepared follows prepareAsync after PREPARE_DELAY_MS of main-looper
     * time; onCompletion once the duration has played.
     */
    public static void installMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaStoreStandIn::mediaInfo);
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // DataSource keeps the path or URL string in a private field and has no getter.
        String s = ReflectionHelpers.getField(source, "dataSource");
        File file = null;
        if (s != null && s.startsWith("/")) file = new File(s);
        else if (s != null && s.toLowerCase(Locale.ROOT).startsWith("file://"))
            file = new File(Uri.parse(s).getPath());
        if (file != null && !file.isFile()) {
            // A device's MediaPlayer throws FileNotFoundException (an IOException) here; the
            // provider interface cannot declare it, so it is thrown unchecked.
            throw MediaStoreStandIn.<RuntimeException>sneaky(
                    new FileNotFoundException(file.getPath() + " (No such file or directory)"));
        }
        long ms = file != null ? WavInfo.durationMs(file) : 0;
        return new ShadowMediaPlayer.MediaInfo(
                ms > 0 ? (int) Math.min(ms, Integer.MAX_VALUE) : STREAM_DURATION_MS,
                PREPARE_DELAY_MS);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Lists the folder's audio files (subfolders too) for .../audio/media with all the columns,
     * oldest date_modified first, as the scanner asks. The selection is not applied: every row
     * has is_music 1, which is all the app asks.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!uri.getPath().endsWith("/audio/media")) return null;
        List<File> files = new ArrayList<>();
        collect(folder, files);
        files.sort(Comparator.<File>comparingLong(f -> f.lastModified() / 1000)
                .thenComparing(File::getAbsolutePath));
        MatrixCursor cursor = new MatrixCursor(COLUMNS, files.size());
        for (File f : files) cursor.addRow(row(f));
        return cursor;
    }

    /**
     * One row as the device's media scanner fills it in: title, artist and album from the
     * file's tags, each "<unknown>" (MediaStore.UNKNOWN_STRING) where the file has no such tag.
     * Duration 0 when not a WAV.
     */
    private static Object[] row(File f) {
        String name = f.getName();
        WavInfo wav = name.toLowerCase(Locale.ROOT).endsWith(".wav") ? WavInfo.read(f) : null;
        String[] tags = wav != null ? new String[] {wav.title, wav.artist, wav.album} : new String[3];
        for (int t = 0; t < 3; t++) if (tags[t] == null) tags[t] = MediaStore.UNKNOWN_STRING;
        return new Object[] {
                id(f), f.getAbsolutePath(), tags[0], tags[2], tags[1],
                wav != null ? wav.durationMs : 0L, f.length(), 1,
                f.lastModified() / 1000, name};
    }

    /** A stable id per file: a 31-bit CRC of its absolute path (never 0). */
    static long id(File f) {
        CRC32 crc = new CRC32();
        crc.update(f.getAbsolutePath().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        long v = crc.getValue() & 0x7fffffffL;
        return v == 0 ? 1 : v;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) {
                collect(f, out);
                continue;
            }
            for (String ext : AUDIO_EXTENSIONS) {
                if (name.endsWith("." + ext)) {
                    out.add(f);
                    break;
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("host media store is read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("host media store is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("host media store is read-only: " + uri);
    }
}
