/*
 * UI helpers used across screens: screen size, system bar colors, comparing tracks by file path, a
 * bottom popup for editing a track that leads to a delete confirmation, and a network check that
 * gates an action. The popup dims the activity window while it is open and restores it on dismiss.
 * The delete choice reaches the caller through BooleanCallback. The network check runs the action
 * directly on Wi-Fi, asks first when only mobile data is connected, and shows a toast when neither
 * is connected.
 */
package com.pelnotra.music.free.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.mainui.ConfirmDeleteDialog;
import com.pelnotra.music.free.mainui.NetworkDialog;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class UiUtils {

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static void setStatusBarTheme(Activity activity) {
        // Uses the theme's status bar color with a black navigation bar.
        int statusBarColor = App.getInstance().getResources().getColor(R.color.default_theme_status_bar_color);
        setWindowBarColors(activity, statusBarColor, Color.BLACK);
    }

    public static void setWindowBarColors(Activity activity, int statusBarColor, int navBarColor) {
        // Does nothing without an activity or before Lollipop, where setStatusBarColor and
        // setNavigationBarColor do not exist.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // Translucent status must be cleared and the window must draw the bar backgrounds for the
        // colors below to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A color of 0 means the current bar color is kept.
        if (statusBarColor != 0) {
            window.setStatusBarColor(statusBarColor);
        }
        if (navBarColor != 0) {
            window.setNavigationBarColor(navBarColor);
        }
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = rootView.getChildAt(0);
        if (content != null) {
            // Setting fitsSystemWindows on the first content child keeps the layout padded clear
            // of the system bars.
            ViewCompat.setFitsSystemWindows(content, true);
        }
    }

    public static boolean isSameMusic(PlayableMusic m1, PlayableMusic m2) {
        // Two tracks match only when both are non-null and have equal, non-empty file paths; two
        // tracks without a path never match.
        return m1 != null && m2 != null && !TextUtils.isEmpty(m1.getFilePath()) && !TextUtils.isEmpty(m2.getFilePath()) && m1.getFilePath().equals(m2.getFilePath());
    }

    public interface BooleanCallback {
        void onResult(boolean checked);
    }

    public static void showMusicEditDialog(final Activity activity, PlayableMusic music,
                                           final BooleanCallback callback, boolean showCheckBox) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View contentView = LayoutInflater.from(App.getInstance()).inflate(R.layout.music_edit_dialog_layout, null);
        // The popup is as wide as the activity window's width attribute and as tall as
        // music_dialog_height.
        final PopupWindow popupWindow = new PopupWindow(contentView, activity.getWindow().getAttributes().width, App.getInstance().getResources().getDimensionPixelSize(R.dimen.music_dialog_height));
        popupWindow.setFocusable(true);
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0x00ffffff);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final View popupRootView = activity.getWindow().getDecorView().getRootView();
        popupWindow.showAtLocation(popupRootView, Gravity.BOTTOM, 0, 0);
        // Dims the whole activity to half opacity while the popup shows; the dismiss listener sets
        // alpha back to 1.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().setAttributes(lp);
            }
        });
        if (music != null) {
            CustomFontTextView titleView = (CustomFontTextView) contentView.findViewById(R.id.title_music_name);
            titleView.setText(music.getDisplayTitle());
        }
        contentView.findViewById(R.id.del_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The popup closes before the confirmation opens. The dialog gets a title only
                // when showCheckBox is set, and its content is formatted with a count of "1" for
                // the single track.
                final ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog(activity, showCheckBox ? App.getInstance().getString(R.string.history_delete_dialog_title) : null, App.getInstance().getString(R.string.local_music_delete_dialog_content, "1"), showCheckBox);
                confirmDialog.setCallback(new ConfirmDeleteDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (callback != null) {
                            // Runs only on confirm and passes the dialog's checkbox state to the
                            // caller.
                            callback.onResult(confirmDialog.isChecked());
                        }
                    }
                });
                confirmDialog.show();
            }
        });
    }

    public interface ActionCallback {
        void onAction();
    }

    public static void checkNetworkAndRun(Activity activity, final ActionCallback callback) {
        // Same check without a dismiss listener; the boolean result is discarded.
        checkNetwork(activity, callback, null);
    }

    /**
     * Returns false only when it shows the mobile-data dialog, which leaves the action to
     * onContinue; every other path returns true, whether or not the action ran.
     */
    public static boolean checkNetwork(Activity activity, final ActionCallback callback, DialogInterface.OnDismissListener onDismissListener) {
        NetworkInfo.State wifiState = null;
        NetworkInfo.State mobileState = null;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager nothing runs and true is returned.
        if (cm != null) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                wifiState = info.getState();
            }
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                mobileState = info.getState();
            }
            if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED == mobileState) {
                // Only mobile data is available: ask before continuing
                NetworkDialog dialog = new NetworkDialog(App.getCurrentActivity(), new NetworkDialog.OnContinueListener() {
                    @Override
                    public void onContinue() {
                        callback.onAction();
                    }
                });
                // The caller's dismiss listener, possibly null, is attached to this dialog only;
                // the other branches never call it.
                dialog.setOnDismissListener(onDismissListener);
                dialog.show();
                return false;
            } else if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState) {
                // Neither Wi-Fi nor mobile is connected: a toast is shown and the action is
                // skipped.
                Toast.makeText(App.getInstance(), R.string.network_invalidate_toast, Toast.LENGTH_SHORT).show();
            } else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                // Wi-Fi is connected: the action runs at once whatever the mobile state; when the
                // Wi-Fi state is unknown the action is skipped.
                callback.onAction();
            }
        }
        return true;
    }

}
