package com.pelnotra.music.free;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelnotra.music.free.soundcloud.SoundCloudTrackLoader;

/**
 * The application: holds the process-wide instance, a main-thread handler and the activity that
 * was last created or resumed.
 */
public class App extends Application {
    private static App instance;
    private static Handler mainHandler;
    /**
     * Set when an activity is created or resumes, so it is already set in that activity's
     * onCreate; cleared only when that activity is destroyed.
     */
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        currentActivity = null;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        // Posts the first cloud refresh: at once when the last fetch is over 8 hours old,
        // otherwise when those 8 hours are up.
        SoundCloudTrackLoader.scheduleNextRefresh();
    }

    public static App getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayedOnMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeFromMainThread(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }
}
