/*
 * Derives a short channel tag from the app's signing certificate and caches it in AppPrefs.
 * getChannel first reads the cached tag. Only when none is stored does it ask PackageManager for
 * the package's signatures, hash the first one with SignatureHasher, and map the hash to a tag.
 * Once a tag is computed it is stored, so later calls skip the package lookup.
 */
package com.pelnotra.music.free.utils;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.AppPrefs;

public class ChannelUtils {

    /**
     * Known certificate hashes compared against the SignatureHasher output. This one and
     * RELEASE_SIGNATURE_HASH_R1 both map to "r1".
     */
    private static final String RELEASE_SIGNATURE_HASH = "6lj1wmwkqbyf42q7iu1y2n42o";
    private static final String RELEASE_SIGNATURE_HASH_R1 = "2wioi4tb9idxctczzhx8jk2pa";
    private static final String RELEASE_SIGNATURE_HASH_R2 = "3ya3kmvchr0sy572vwothpb3c";

    private static final String RELEASE_SIGNATURE_HASH_DEBUG = "4xdm7oblwioop9e9sihzdiceo";
    private static final String RELEASE_SIGNATURE_HASH_DEBUG_CHANNEL2 = "6q2f72pbvsundumlbh8qo54ta";

    public static String getChannel() {
        // A null result means no tag has been stored yet, so the signature lookup runs.
        String channel = AppPrefs.getStag();
        if (channel == null) {
            PackageManager pm = App.getInstance().getPackageManager();
            try {
                @SuppressLint("PackageManagerGetSignatures")
                PackageInfo packageInfo = pm.getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);

                if (packageInfo != null) {
                    Signature[] signatures = packageInfo.signatures;

                    if (signatures != null && signatures.length > 0) {
                        // Only the first signature is hashed; any further signers are ignored.
                        String currentHash = SignatureHasher.hash(signatures[0].toByteArray());
                        if (currentHash != null) {
                            if (RELEASE_SIGNATURE_HASH.equals(currentHash)) {
                                channel = "r1";
                            } else if (RELEASE_SIGNATURE_HASH_R1.equals(currentHash)) {
                                channel = "r1";
                            } else if (RELEASE_SIGNATURE_HASH_R2.equals(currentHash)) {
                                channel = "r2";
                            } else if (RELEASE_SIGNATURE_HASH_DEBUG.equals(currentHash)) {
                                channel = "d1";
                            } else if (RELEASE_SIGNATURE_HASH_DEBUG_CHANNEL2.equals(currentHash)) {
                                channel = "d2";
                            } else {
                                // For an unrecognised signer, the first five characters of its
                                // hash become the tag.
                                channel = currentHash.substring(0, 5);
                            }
                            AppPrefs.setStag(channel);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        // This is null when the lookup throws or finds no signatures. Nothing is cached in that
        // case, so the next call tries again.
        return channel;
    }
}
