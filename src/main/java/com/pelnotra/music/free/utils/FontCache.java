/*
 * Loads typefaces from the app's assets under fonts/ and keeps one per name: "a.ttf" is read from
 * "fonts/a.ttf" on the first call and served from the map after that.
 */
package com.pelnotra.music.free.utils;

import android.graphics.Typeface;

import com.pelnotra.music.free.App;

import java.util.HashMap;

public class FontCache {

  private static HashMap<String, Typeface> cache = new HashMap<>();

  public static Typeface getTypeface(String name) {
    Typeface tf = cache.get(name);
    if (tf == null) {
      tf = Typeface.createFromAsset(App.getInstance().getAssets(), fontPath(name));
      cache.put(name, tf);
    }
    return tf;
  }

  private static String fontPath(String name) {
    return "fonts/" + name;
  }
}
