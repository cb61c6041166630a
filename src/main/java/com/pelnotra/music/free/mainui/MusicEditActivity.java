/*
 * Lets the user tick songs from one library view and then delete them, or drop them from recents.
 * onCreate reads from the intent which view opened the screen, fills musicList with the matching
 * MusicLibManager query, and passes musicList and checkedMap to EditAdapter. Row taps and the
 * select-all button write into checkedMap, and the delete area reads it. A MusicLibManager
 * listener is registered at the end of onCreate and removed in onDestroy; it calls reloadMusicList
 * so the list follows library changes. The select-all button label tracks whether every listed
 * song is ticked.
 */
package com.pelnotra.music.free.mainui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragmentActivity;
import com.pelnotra.music.free.mainui.adapter.EditAdapter;
import com.pelnotra.music.free.mainui.adapter.MusicAdapter;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.utils.CollectionUtils;
import com.pelnotra.music.free.utils.ToastUtils;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicEditActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Intent extra key for the source screen. Its value is one of the from constants below, and
     * onCreate falls back to fromAll when the extra is absent.
     */
    public static String extraFrom = "extra_from";
    public static int fromAll = 1;
    public static int fromRecents = 2;
    public static int fromArtist = 3;
    public static int fromAlbum = 4;

    private CustomFontTextView closeBtn;
    private CustomFontTextView selectAllBtn;
    private RecyclerView recyclerView;
    private EditAdapter adapter;
    /**
     * Songs shown, in adapter order. reloadMusicList clears and refills this list in place rather
     * than replacing it, so the reference given to EditAdapter in onCreate stays the one being
     * updated.
     */
    private List<PlayableMusic> musicList = new ArrayList<>();
    /**
     * Tick state per song. A song with no entry counts as unticked (see isChecked), so the map can
     * be smaller than musicList. reloadMusicList does not remove entries for songs that leave the
     * list.
     */
    private Map<PlayableMusic, Boolean> checkedMap = new HashMap<>();
    /**
     * True while the button offers to select all, false while it offers to cancel. onClick applies
     * the state for the current value and then flips it.
     */
    private boolean selectAllMode = true;


    private String filterArtist;
    private String filterAlbum;
    /**
     * Keeps musicList in step with library events while the screen exists.
     */
    private MusicLibManager.ScanListener musicListener = new MusicLibManager.ScanListener() {
        @Override
        protected void onRecentsChanged() {
            super.onRecentsChanged();
            // Only the screen opened from the Recents tab lists recents, so the other screens
            // ignore this event.
            if (fromType == fromRecents) {
                reloadMusicList();
            }
        }

        @Override
        protected void onLocalChanged() {
            super.onLocalChanged();
            // Every screen reloads here, including recents.
            reloadMusicList();
        }
    };

    /**
     * Picks which MusicLibManager query fills musicList, both in onCreate and in reloadMusicList.
     * A value outside the four constants matches no branch and leaves the list empty.
     */
    private int fromType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_edit_layout);
        UiUtils.setStatusBarTheme(this);
        fromType = getIntent().getIntExtra(extraFrom, fromAll);
        closeBtn = findViewById(R.id.close_btn);
        selectAllBtn = findViewById(R.id.select_all_btn);
        findViewById(R.id.del_click_area).setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (fromType == fromAll) {
            musicList.addAll(MusicLibManager.getInstance().getLocalMusic());
        } else if (fromType == fromRecents) {
            musicList.addAll(MusicLibManager.getInstance().getRecentMusic());
        } else if (fromType == fromArtist) {
            // The filter values are kept in fields so that reloadMusicList can rebuild the
            // same list. For artists, filterArtist is the artist name.
            filterArtist = getIntent().getStringExtra(MusicArtistActivity.EXTRA_ARTIST_NAME);
            musicList.addAll(MusicLibManager.getInstance().getLocalMusicByArtist(filterArtist));
        } else if (fromType == fromAlbum){
            filterAlbum = getIntent().getStringExtra(MusicAlbumActivity.EXTRA_ALBUM_NAME);
            // For albums, filterArtist holds the artist name and filterAlbum holds the album name.
            filterArtist = getIntent().getStringExtra(MusicAlbumActivity.EXTRA_ARTIST_NAME);
            musicList.addAll(MusicLibManager.getInstance().getLocalMusicByAlbum(filterAlbum, filterArtist));
        }
        adapter = new EditAdapter(this, musicList, checkedMap);
        recyclerView.setAdapter(adapter);
        // A row tap toggles that song's entry and the row's check view directly, then recomputes
        // the select-all label without rebinding the list.
        adapter.setItemActionListener(new MusicAdapter.MusicItemActionListener() {
            @Override
            public void onItemClick(View view, Object item) {
                View checkBtn = view.findViewById(R.id.edit_check_btn);
                if (isChecked((PlayableMusic) item)) {
                    checkedMap.put((PlayableMusic) item, false);
                    checkBtn.setSelected(false);
                } else {
                    checkBtn.setSelected(true);
                    checkedMap.put((PlayableMusic) item, true);
                }

                // Example: with three songs, ticking two leaves the map at size 2, below 3, so the
                // button still offers select all. Ticking the third gives size 3 with no false
                // value and switches the button to cancel.
                if (checkedMap != null) {
                    // Rows never tapped have no entry, so a map smaller than the list is not all
                    // checked either.
                    if (checkedMap.containsValue(false) || checkedMap.size() < musicList.size()) {
                        selectAllMode = true;
                        selectAllBtn.setText(getString(R.string.select_all));
                    } else {
                        selectAllMode = false;
                        selectAllBtn.setText(getString(R.string.select_cancel));
                    }
                }
            }

            @Override
            public void onEditClick(View v, Object item) {

            }
        });
        MusicLibManager.getInstance().addListener(musicListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(musicListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                finish();
                break;
            case R.id.del_click_area:

                // Collects ticked songs in list order and skips the one MainActivity reports as
                // the current song, so the playing track is never offered for deletion.
                final List<PlayableMusic> toDelete = new ArrayList<>();
                for(int i=0; i < musicList.size(); i++){
                    PlayableMusic item = musicList.get(i);
                    if (checkedMap.get(item) != null && checkedMap.get(item).booleanValue()) {
                        if (!MainActivity.isCurrentSong(item)) {
                            toDelete.add(item);
                        }
                    }
                }
                // Nothing happens when no ticked song is left after that filter, including when
                // only the current song was ticked.
                if(toDelete.size()>0){
                    // The all, artist and album views delete files after a plain confirm. The
                    // recents view builds its dialog with true as the last argument, and that
                    // dialog's check state decides whether files are deleted too.
                    if (fromType == fromAll ||
                            fromType == fromArtist ||
                            fromType == fromAlbum) {
                        // The dialog text carries the count to delete; for example, three ticked
                        // songs of which one is playing gives 2.
                        ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog(this,
                                null,
                                getString(R.string.local_music_delete_dialog_content, String.valueOf(toDelete.size())),
                                false);
                        confirmDialog.setCallback(new ConfirmDeleteDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // Ticks are cleared as soon as the user confirms, before the
                                // delete finishes, so songs still listed afterwards show unticked.
                                checkedMap.clear();
                                // The manager gets its own LinkedList copy of toDelete.
                                MusicLibManager.getInstance().deleteLocalFiles(new LinkedList<PlayableMusic>(toDelete), new MusicLibManager.DeleteCallback() {
                                    @Override
                                    public void onDeleted(int count) {
                                        ToastUtils.showShort(App.getInstance(),
                                                getString(R.string.delete_music_toast, String.valueOf(count)));
                                        // The toast shows the count passed back by the manager,
                                        // and then the rows are redrawn.
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                        confirmDialog.show();
                    } else {
                        final ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog(this,
                                getString(R.string.history_delete_dialog_title),
                                getString(R.string.history_delete_dialog_content),
                                true);
                        confirmDialog.setCallback(new ConfirmDeleteDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                checkedMap.clear();
                                // The chosen songs are always removed from recents. Their files are
                                // deleted only when the dialog's check state is set.
                                MusicLibManager.getInstance().removeFromRecents(new LinkedList<PlayableMusic>(toDelete));
                                if (confirmDialog.isChecked()) {
                                    // Deleting local files
                                    MusicLibManager.getInstance().deleteLocalFiles(
                                            new LinkedList<PlayableMusic>(toDelete), new MusicLibManager.DeleteCallback() {
                                                @Override
                                                public void onDeleted(int count) {
                                                    ToastUtils.showShort(App.getInstance(),
                                                            getString(R.string.delete_music_toast, String.valueOf(count)));
                                                }
                                            });
                                }
                            }
                        });
                        confirmDialog.show();
                    }
                    // Reports the number of songs chosen as soon as the dialog opens, not when the
                    // user confirms. A JSON error only skips the report.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("c", CollectionUtils.size(toDelete));
                        StatReporter.reportJsonEvent("v1crm", jsonObject);
                    } catch (JSONException e) {
                    }
                }
                break;
            case R.id.select_all_btn:
                // Writes an explicit true or false for every listed song, so afterwards the map
                // has an entry for each one and the size check in the row handler passes.
                for (int i = 0; i < musicList.size(); i++) {
                    if (selectAllMode) {
                        checkedMap.put(musicList.get(i), true);
                    } else {
                        checkedMap.put(musicList.get(i), false);
                    }
                }
                // The flip comes after the loop: pressing in select-all mode ticks everything and
                // leaves the button offering cancel.
                selectAllMode = !selectAllMode;
                if (selectAllMode) {
                    selectAllBtn.setText(getString(R.string.select_all));
                } else {
                    selectAllBtn.setText(getString(R.string.select_cancel));
                }
                adapter.notifyDataSetChanged();
            default:
                break;
        }
    }

    /**
     * Treats a missing entry as unticked.
     */
    private boolean isChecked(PlayableMusic item) {
        if (checkedMap != null && checkedMap.get(item) != null) {
            return checkedMap.get(item);
        }
        return false;
    }

    private boolean touchBlocked = false;
    // Reloads the list, blocking touches on it meanwhile
    private void reloadMusicList() {
        // The touch listener returns touchBlocked, so events are consumed while it is true and
        // passed on once it is false. Each reload installs a new listener in place of the previous
        // one.
        touchBlocked = true;
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchBlocked;
            }
        });
        // Runs the same queries as onCreate with the filters it saved, so a reload keeps the
        // artist or album the screen was opened for.
        musicList.clear();
        if (fromType == fromAll) {
            musicList.addAll(MusicLibManager.getInstance().getLocalMusic());
        } else if (fromType == fromRecents) {
            musicList.addAll(MusicLibManager.getInstance().getRecentMusic());
        } else if (fromType == fromArtist) {
            musicList.addAll(MusicLibManager.getInstance().getLocalMusicByArtist(filterArtist));
        } else if (fromType == fromAlbum){
            musicList.addAll(MusicLibManager.getInstance().getLocalMusicByAlbum(filterAlbum, filterArtist));
        }
        adapter.notifyDataSetChanged();
        touchBlocked = false;
    }
}
