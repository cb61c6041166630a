/*
 * Logging entry point with an empty body, so calls record nothing.
 */
package com.pelnotra.music.free.utils;

public class LogUtils {
    public static void log(String tag, String message) {
    }
}
