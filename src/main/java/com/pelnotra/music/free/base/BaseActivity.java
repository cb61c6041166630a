/*
 * An empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.pelnotra.music.free.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
