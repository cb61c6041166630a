/*
 * Shows the current track, clock and date on the lock screen, and forwards play, previous and next
 * taps to the shared PlayerClient. initViews builds the view once and registers a play-state
 * listener, which onDestroy removes. Each onResume finishes the host activity if nothing is
 * playing or there is no current track. Otherwise it fills in the views, starts the slide hint
 * animation and registers a minute-tick receiver, which onPause unregisters.
 */
package com.pelnotra.music.free.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.base.BaseFragment;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.SlideUnlockHintView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LockScreenFragment extends BaseFragment {
    private TextView timeView;
    private TextView dateView;
    private TextView titleView;
    private TextView artistView;
    private SlideUnlockHintView slideHintView;
    private View playButton;
    /**
     * One receiver instance is kept so that onPause unregisters the same object that onResume
     * registered.
     */
    private BroadcastReceiver timeTickReceiver = new TimeTickReceiver();
    private PlayerClient playerController;
    /**
     * Only state changes refresh the labels; progress updates are ignored.
     */
    private PlayerService.PlayStateListener playerListener = new PlayerService.PlayStateListener() {
        @Override
        public void onStateChanged(MediaPlayer player, PlayableMusic track) {
            updateTrackInfo(track);
        }

        @Override
        public void onProgressChanged(MediaPlayer player, PlayableMusic track) {

        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lockscreen;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The listener is added once per fragment instance because initViews runs only on first
        // inflation.
        playerController = PlayerClient.getInstance();
        playerController.addListener(playerListener);

        timeView = (TextView) findView(R.id.tv_time);
        dateView = (TextView) findView(R.id.tv_date);
        titleView = (TextView) findView(R.id.tv_title);
        artistView = (TextView) findView(R.id.tv_artist);
        slideHintView = (SlideUnlockHintView) findView(R.id.view_slide);
        playButton = findView(R.id.bt_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerController.togglePlayPause();
            }
        });
        findView(R.id.bt_pre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next go through a network check first, whereas play/pause toggles
                // directly.
                UiUtils.checkNetworkAndRun(getActivity(), new UiUtils.ActionCallback() {
                    @Override
                    public void onAction() {
                        playerController.playPrevious();
                    }
                });

            }
        });
        findView(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.checkNetworkAndRun(getActivity(), new UiUtils.ActionCallback() {
                    @Override
                    public void onAction() {
                        playerController.playNext();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The screen stays up only while music plays; a stopped player or a missing track closes
        // the activity instead of showing stale info.
        if (!playerController.isPlaying()) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        PlayableMusic info = playerController.getCurrentMusic();
        if (info == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        updateTrackInfo(info);
        updateDateTime();
        slideHintView.startAnimation();
        if (activity != null) {
            // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in
            // code.
            activity.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        slideHintView.stopAnimation();
        Activity activity = getActivity();
        if (activity != null) {
            // If onResume returned early, the receiver was never registered and unregistering it
            // throws; that exception is caught and printed.
            try {
                activity.unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateTrackInfo(PlayableMusic trackInfo) {
        if (trackInfo != null) {
            titleView.setText(trackInfo.getDisplayTitle());
            artistView.setText(trackInfo.getArtistName());
            // The play button's selected state follows whether the player is playing.
            playButton.setSelected(playerController.isPlaying());
        }
    }

    private void updateDateTime() {
        Locale locale = App.getInstance().getResources().getConfiguration().locale;
        Date now = new Date();

        // A fixed 24-hour pattern, for example 14:05.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
        timeView.setText(timeFormat.format(now));

        StringBuilder sb = new StringBuilder();
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK 从周日 = 1 开始，转换为周一 = 1 ... 周日 = 7
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        dayOfWeek--;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }

        // Example: a Sunday gives DAY_OF_WEEK 1, which is decremented to 0 and mapped to 7, so
        // index 6 picks week_sunday. Calendar.MONTH is zero-based, so March (2) picks
        // month_in_year3. The text reads weekday, comma, month, space, day.
        sb.append(getString(weekdayNames[dayOfWeek - 1])).append(",");
        sb.append(getString(monthNames[calendar.get(Calendar.MONTH)])).append(" ");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));

        dateView.setText(sb.toString());
    }

    @Override
    public void onDestroy() {
        // Balances the addListener in initViews, so the shared client stops calling a destroyed
        // fragment.
        playerController.removeListener(playerListener);
        super.onDestroy();
    }

    /**
     * Redraws the time and date on every tick while registered.
     */
    private class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDateTime();
        }
    }

    /**
     * Ordered Monday to Sunday to match the 1 to 7 weekday index built in updateDateTime.
     */
    private static final int[] weekdayNames = new int[]{
            R.string.week_monday, R.string.week_tuesday, R.string.week_wednesday,
            R.string.week_thursday, R.string.week_friday, R.string.week_saturday, R.string.week_sunday};

    /**
     * Indexed directly by the zero-based Calendar.MONTH, so January is index 0.
     */
    private static final int[] monthNames = new int[]{
            R.string.month_in_year1, R.string.month_in_year2, R.string.month_in_year3, R.string.month_in_year4,
            R.string.month_in_year5, R.string.month_in_year6, R.string.month_in_year7, R.string.month_in_year8,
            R.string.month_in_year9, R.string.month_in_year10, R.string.month_in_year11, R.string.month_in_year12
    };
}
