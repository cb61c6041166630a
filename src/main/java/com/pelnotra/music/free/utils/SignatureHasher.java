package com.pelnotra.music.free.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHasher {

    /**
     * The MD5 digest of the bytes written in base 36 (digits and lower-case letters, up to 25
     * characters, no leading zeros). Returns null if MD5 is unavailable.
     */
    public static String hash(byte[] data) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            return new BigInteger(1, md5).toString(36);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
