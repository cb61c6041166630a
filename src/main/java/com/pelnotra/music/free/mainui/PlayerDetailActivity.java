/*
 * Full-screen player for the track PlayerClient holds, with transport buttons, a seek bar, elapsed
 * and total time, title, artist and album art. playerListener stores the MediaPlayer and song it
 * receives and posts a message to handler. handler runs updateUi for state changes and
 * refreshPlayState for progress ticks, on the thread that created it. onResume also schedules
 * syncPlayer, which reads the current song and player straight from PlayerClient. A queue panel,
 * editLayout, is filled by showPlayList and is hidden by the back key before the screen itself
 * closes.
 */
package com.pelnotra.music.free.mainui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseActivity;
import com.pelnotra.music.free.mainui.adapter.DetailListAdapter;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.utils.BitmapUtils;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PlayerDetailActivity extends BaseActivity implements View.OnClickListener {

	private PlayerClient playerManager;
	/**
	 * The last player handed over by a listener or by syncPlayer. It is null until then, and while
	 * it is null onClick ignores every button except back.
	 */
	private MediaPlayer mediaPlayer;
	private PlayableMusic currentSong;

	private ImageView backBtn;
	private ImageView shareBtn;

	private CustomFontTextView nameText;
	private CustomFontTextView authorText;
	private CustomFontTextView currentTimeText;
	private CustomFontTextView totalTimeText;
	private ImageView albumImage;

	private ImageView playBtn;
	private ImageView nextBtn;
	private ImageView prevBtn;
	private ImageView modeBtn;
	private ImageView listBtn;
	private SeekBar seekBar;

	private RecyclerView detailList;
	/**
	 * True while the user drags the seek bar. refreshPlayState leaves the bar alone meanwhile, so
	 * progress ticks do not pull the thumb back.
	 */
	private boolean seeking;
	private SimpleDateFormat timeFormat;

	private List<PlayableMusic> playList;
	private LinearLayout editLayout;
	private ImageView listTypeIcon;
	private CustomFontTextView listTypeText;
	private DetailListAdapter playListAdapter;

	// Set by the mode button, so that the next UI update shows the new mode in a toast.
	private boolean showModeToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_player_detail);

		// The listener is added before the views exist. That is still fine because callbacks only
		// post messages, and the main thread's handler cannot run them until onCreate has
		// returned.
		bindPlayer();
		initViews();

		UiUtils.setWindowBarColors(this, 0xff424471, 0x0);
	}

	@Override
	protected void onResume() {
		// Queued on each resume, so the screen redraws from PlayerClient's current song and
		// player.
		scheduleRefresh();
		super.onResume();
	}

	private final class SeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mediaPlayer != null) {
				// updateProgress sets the bar's max to the duration in milliseconds, so the
				// progress value is a position the player can seek to directly.
				mediaPlayer.seekTo(seekBar.getProgress());
			}
			seeking = false;
		}
	}

	void initViews() {
		backBtn = (ImageView) this.findViewById(R.id.btn_back);
		shareBtn = (ImageView) this.findViewById(R.id.btn_share);
		backBtn.setOnClickListener(this);

		currentTimeText = (CustomFontTextView) this.findViewById(R.id.tv_current_time);
		totalTimeText = (CustomFontTextView) this.findViewById(R.id.tv_total_time);
		nameText = (CustomFontTextView) this.findViewById(R.id.txt_media_name);
		authorText = (CustomFontTextView) this.findViewById(R.id.txt_author);
		albumImage = (ImageView) this.findViewById(R.id.img_album);

		playBtn = (ImageView) this.findViewById(R.id.btn_play);
		nextBtn = (ImageView) this.findViewById(R.id.btn_play_next);
		prevBtn = (ImageView) this.findViewById(R.id.btn_play_pre);
		modeBtn = (ImageView) this.findViewById(R.id.btn_play_mode);
		listBtn = (ImageView) this.findViewById(R.id.btn_play_list);
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		editLayout = (LinearLayout) this.findViewById(R.id.ll_detail_edit);

		listTypeIcon = (ImageView)findViewById(R.id.ic_play_list_type);
		listTypeText = (CustomFontTextView)findViewById(R.id.txt_play_list_type);
		detailList = (RecyclerView) findViewById(R.id.detail_list);
		detailList.setLayoutManager(new LinearLayoutManager(this));

		seekBar.setOnSeekBarChangeListener(new SeekListener());
		
		playBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		prevBtn.setOnClickListener(this);
		modeBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);

		// Formats millisecond positions as minutes and seconds; for example, 125000 becomes 02:05.
		timeFormat = new SimpleDateFormat("mm:ss");
		playList = new ArrayList<>();
		playListAdapter = new DetailListAdapter(this, playList);
		detailList.setAdapter(playListAdapter);
	}

	void bindPlayer() {
		playerManager = PlayerClient.getInstance();
		playerManager.addListener(playerListener);
	}

	/**
	 * Message codes for handler: full UI update, progress tick, and sync from PlayerClient.
	 */
	private final int msgUpdateUi = 1;
	private final int msgRefreshState = 2;
	private final int msgSyncPlayer = 3;

	@Override
	public void onClick(View view) {
		
		// Back still closes the screen while no media player is known.
		if (mediaPlayer == null && view.getId() != R.id.btn_back) {
			return;
		}

		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_play_mode:
			// The new mode appears on the next updateUi, and the flag makes that call also show it
			// in a toast.
			playerManager.togglePlayType();
			showModeToast = true;
			break;
		case R.id.btn_play_pre:
			// Play, next and previous go through the network check; the list and mode buttons do
			// not.
			UiUtils.checkNetworkAndRun(this, new UiUtils.ActionCallback() {
				@Override
				public void onAction() {
					playerManager.playPrevious();
				}
			});
			break;
		case R.id.btn_play_list:
			StatReporter.reportNumberEvent("v2ac", "v2plc", 1);
			showPlayList();
			break;
		case R.id.btn_play_next:
			UiUtils.checkNetworkAndRun(this, new UiUtils.ActionCallback() {
				@Override
				public void onAction() {
					playerManager.playNext();
				}
			});
			break;
		case R.id.btn_play:
			UiUtils.checkNetworkAndRun(this, new UiUtils.ActionCallback() {
				@Override
				public void onAction() {
					playerManager.togglePlayPause();
				}
			});
			break;
		default:
			break;
		}
	}

	void updateUi() {
		int playIcon = R.mipmap.ic_play_detail;
		// Without a player the button always shows play.
		if (playerManager.getMediaPlayer() != null) {
			playIcon = playerManager.isPlaying() ? R.mipmap.ic_pause_detail : R.mipmap.ic_play_detail;
			playBtn.setImageResource(playIcon);
		} else {
			playBtn.setImageResource(R.mipmap.ic_play_detail);
		}

		if (currentSong != null) {
			nameText.setText(currentSong.getDisplayTitle());
			authorText.setText(currentSong.getArtistName());
			
			final String albumUrl = currentSong.getAlbumArtUri();
			// The literal text null is treated like a missing URL, so both fall back to the
			// default cover.
			if (!TextUtils.isEmpty(albumUrl) && !"null".equals(albumUrl)) {
				// The default cover shows while Picasso loads and when loading fails. A loaded
				// bitmap goes through BitmapUtils.applyEffect before it is shown.
				Picasso.with(this).load(albumUrl).into(new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						albumImage.setImageBitmap(BitmapUtils.applyEffect(bitmap));
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						albumImage.setImageResource(R.mipmap.ic_album_default_detail);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						albumImage.setImageResource(R.mipmap.ic_album_default_detail);
					}
				});
			} else {
				albumImage.setImageResource(R.mipmap.ic_album_default_detail);
			}
		}

		updateProgress();

		String modeString = "";
		switch (playerManager.getPlayType()) {
		case PLAY_TYPE_ALL_LOOP:
			modeBtn.setImageResource(R.mipmap.ic_play_all_loop_detail);
			modeString = getResources().getString(R.string.play_mode_sequence);
			break;
		case PLAY_TYPE_ONE_LOOP:
			modeBtn.setImageResource(R.mipmap.ic_play_one_loop_detail);
			modeString = getResources().getString(R.string.play_mode_single);
			break;
		case PLAY_TYPE_RANDOM:
			modeBtn.setImageResource(R.mipmap.ic_play_random_detail);
			modeString = getResources().getString(R.string.play_mode_random);
			break;
		default:
			break;
		}
		// The flag is cleared after the toast, so each mode press gives one toast.
		if (null != modeString && showModeToast){
			Toast.makeText(getApplication(),modeString, Toast.LENGTH_SHORT).show();
			showModeToast = false;
		}
	}

	private final PlayerService.PlayStateListener playerListener = new PlayerService.PlayStateListener() {
		@Override
		public void onStateChanged(MediaPlayer mp, PlayableMusic music) {
			// The player and song are stored before posting, so the updateUi that handler runs
			// reads these values.
			PlayerDetailActivity.this.mediaPlayer = mp;
			PlayerDetailActivity.this.currentSong = music;

			Message msg = Message.obtain();
			msg.what = msgUpdateUi;
			handler.sendMessage(msg);
		}

		@Override
		public void onProgressChanged(MediaPlayer mp, PlayableMusic music) {
			PlayerDetailActivity.this.mediaPlayer = mp;
			PlayerDetailActivity.this.currentSong = music;

			Message msg = Message.obtain();
			msg.what = msgRefreshState;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Created while the activity's fields are initialised on the main thread, so all three message
	 * cases run there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgUpdateUi:
				updateUi();
				break;
			case msgRefreshState:
				refreshPlayState();
				break;
			case msgSyncPlayer:
				syncPlayer();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	void scheduleRefresh() {
		// Sleeps 10 ms on a background thread and then posts the sync, so syncPlayer runs after
		// onResume has returned.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(10);
					Message msg = Message.obtain();
					msg.what = msgSyncPlayer;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	void refreshPlayState() {
		// Skips while the user is dragging, or before a player and song are known.
		if (mediaPlayer == null || currentSong == null || seeking) {
			return;
		}
		updateProgress();
		int playIcon = playerManager.isPlaying() ? R.mipmap.ic_pause_detail : R.mipmap.ic_play_detail;
		playBtn.setImageResource(playIcon);
	}

	private void updateProgress() {
		// Neither playing nor paused by the user counts as stopped: both times show 00:00 and the
		// bar is reset to 0 of 100. Otherwise the player's position and duration, both in
		// milliseconds, drive the texts and the bar.
		if (!playerManager.isPlaying() && !playerManager.isPausedByUser()) {
			currentTimeText.setText("00:00");
			totalTimeText.setText("00:00");
			seekBar.setProgress(0);
			seekBar.setMax(100);
		} else {
			currentTimeText.setText(timeFormat.format(mediaPlayer.getCurrentPosition()));
			totalTimeText.setText(timeFormat.format(mediaPlayer.getDuration()));
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
		}
	}

	void syncPlayer() {
		// Pulls state directly instead of waiting for a listener callback, then draws the whole UI
		// and the play state.
		currentSong = playerManager.getCurrentMusic();
		mediaPlayer = playerManager.getMediaPlayer();
		updateUi();
		refreshPlayState();
	}

	@Override
	protected void onDestroy() {
		// Removed here so PlayerClient no longer calls back into this screen once it is destroyed.
		playerManager.removeListener(playerListener);
		super.onDestroy();
	}

	/**
	 * Shows the queue panel with the current play mode and a fresh copy of PlayerClient's queue.
	 * playList is refilled in place because the adapter was built on it.
	 */
	void showPlayList() {
		editLayout.setVisibility(View.VISIBLE);

		switch (playerManager.getPlayType()) {
			case PLAY_TYPE_ALL_LOOP:
				listTypeIcon.setImageResource(R.mipmap.ic_play_all_red);
				listTypeText.setText(R.string.play_mode_sequence);
				break;
			case PLAY_TYPE_ONE_LOOP:
				listTypeIcon.setImageResource(R.mipmap.ic_play_loop_red);
				listTypeText.setText(R.string.play_mode_single);
				break;
			case PLAY_TYPE_RANDOM:
				listTypeIcon.setImageResource(R.mipmap.ic_play_random_red);
				listTypeText.setText(R.string.play_mode_random);
				break;
		}

		playList.clear();
		playList.addAll(playerManager.getQueue());
		playListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back first hides an open queue panel; only a second back closes the screen.
		if (editLayout.getVisibility() == View.VISIBLE) {
			editLayout.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}
}
