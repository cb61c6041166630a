/*
 * Shows a lock-screen player above the keyguard as a two-page pager: page 1 holds
 * LockScreenFragment and is shown first, and page 0 is an empty fragment. Swiping to the empty
 * page finishes the activity. The background is the device wallpaper, scaled up to at least the
 * screen size, cropped to one centred screen and blurred. Each resume reports a stat event, but
 * only while the screen is on.
 */
package com.pelnotra.music.free.lockscreen;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragmentActivity;
import com.pelnotra.music.free.utils.BitmapUtils;
import com.pelnotra.music.free.utils.BlurNative;
import com.pelnotra.music.free.utils.UiUtils;

public class LockScreenActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear above the keyguard and dismiss a non-secure keyguard
        // when it is shown.
        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        UiUtils.setWindowBarColors(this, Color.BLACK, Color.BLACK);
        setContentView(R.layout.activity_lockscreen);
        ViewPager vp = (ViewPager) findViewById(R.id.pager);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions other than 0 and 1 return null; a getCount of 2 keeps the pager from
                // asking for them.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new Fragment();
                        break;
                    case 1:
                        fragment = new LockScreenFragment();
                        break;
                    default:
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Opening on page 1 places the blank page before the player, so reaching it takes a
        // deliberate swipe.
        vp.setCurrentItem(1);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 滑到空白页即解锁
                if (position == 0) {
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setBlurredWallpaper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // A resume while the screen is off sends no event.
        if (powerManager.isScreenOn()) {
            StatReporter.reportActivityClass(3, "\u97f3\u4e50\u5c4f\u4fdd\u5c55\u793a\u62a53\u7ea7\u6d3b\u8dc3");
        }
    }

    private void setBlurredWallpaper() {
        WallpaperManager wmm = WallpaperManager.getInstance(App.getInstance());
        Drawable wallpaperDrawable = null;
        try {
            // Any exception from getDrawable leaves the drawable null, so no background is set.
            wallpaperDrawable = wmm.getDrawable();
        } catch (Exception e) {
        }
        if (wallpaperDrawable != null) {
            // The drawable is cast directly, so the wallpaper must be a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
            int screenWidth = UiUtils.getScreenWidth();
            int screenHeight = UiUtils.getScreenHeight();
            // Each side is raised to the screen size only if it is smaller. For example, a
            // 720x1280 wallpaper on a 1080x1920 screen becomes 1080x1920, while a 2160x1920 one
            // keeps its size. The crop's x offset is half the width minus half the screen width,
            // so 2160 wide gives 1080 - 540 = 540, which takes the middle 1080 columns starting at
            // the top row. The copy gives a mutable ARGB_8888 bitmap for the blur.
            bitmap = BitmapUtils.scaleBitmap(bitmap,
                    bitmap.getWidth() > screenWidth ? bitmap.getWidth() : screenWidth,
                    bitmap.getHeight() > screenHeight ? bitmap.getHeight() : screenHeight);
            // 水平居中裁剪出一屏大小
            bitmap = Bitmap
                    .createBitmap(bitmap, (int) ((int) (bitmap.getWidth() * 0.5) - screenWidth * 0.5), 0, screenWidth,
                            screenHeight).copy(Bitmap.Config.ARGB_8888, true);
            // Drops the wallpaper manager's reference to the loaded wallpaper once the cropped
            // copy exists.
            wmm.forgetLoadedWallpaper();
            // Called on the mutable copy with an argument of 25; the bitmap is displayed
            // afterwards without being reassigned.
            BlurNative.blur(bitmap, 25);
            ImageView bgImageView = (ImageView) findViewById(R.id.iv_bkg);
            bgImageView.setImageBitmap(bitmap);
            wmm.forgetLoadedWallpaper();
        }
    }

    /**
     * With super not called, no activity, fragment or view state is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
