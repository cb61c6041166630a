/*
 * Shows one artist, named by an intent extra, as a two-page tab screen: the artist's songs and the
 * artist's albums. onCreate fills the title, using a string resource when the name is null or
 * empty, and then builds the pager. Each page fragment is created by reflection and given the
 * artist name before the pager shows it.
 */
package com.pelnotra.music.free.mainui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragment;
import com.pelnotra.music.free.base.BaseFragmentActivity;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class MusicArtistActivity extends BaseFragmentActivity {
    /**
     * Intent key for the artist name; it holds the same text as the artist key in
     * MusicAlbumActivity.
     */
    public static String EXTRA_ARTIST_NAME = "artist_extra";

    private TabLayout tabLayout;
    /**
     * tab 标签切换
     */
    private ArtistTabAdapter tabAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ViewPager contentPager;

    private String artistName;

    private CustomFontTextView artistNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_artist);
        artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
        artistNameText = (CustomFontTextView) findViewById(R.id.artist_name_txt);
        // A null or empty name shows the unknown-artist string, but the raw value, even null, is
        // still kept in artistName for the fragments.
        artistNameText.setText(TextUtils.isEmpty(artistName) ? getString(R.string.artist_unknown) : artistName);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UiUtils.setStatusBarTheme(this);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        };
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.reportNumberEvent("v2ac", "v2arus", 1);
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.view_tab_layout);
        List<ArtistTabInfo> tabs = new ArrayList<>();
        ArtistTabInfo artistSongsTab = new ArtistTabInfo();
        artistSongsTab.titleResId = R.string.artist_detail_tab_songs;
        artistSongsTab.fragmentClass = ArtistMusicFragment.class;
        tabs.add(artistSongsTab);
        ArtistTabInfo albumTab = new ArtistTabInfo();
        albumTab.titleResId = R.string.main_tab_album;
        albumTab.fragmentClass = AlbumListFragment.class;
        tabs.add(albumTab);

        contentPager = (ViewPager) findViewById(R.id.content_pager);
        tabAdapter = new ArtistTabAdapter(getSupportFragmentManager(), tabs);
        contentPager.setAdapter(tabAdapter);
        contentPager.addOnPageChangeListener(pageChangeListener);
        // The limit matches the two tabs, so both pages stay alive while the user switches between
        // them.
        contentPager.setOffscreenPageLimit(tabs.size());
        tabLayout.setupWithViewPager(contentPager);
        tabLayout.setTabsFromPagerAdapter(tabAdapter);
    }

    private class ArtistTabAdapter extends FragmentPagerAdapter {

        List<ArtistTabInfo> tabs;

        ArtistTabAdapter(FragmentManager fm, List<ArtistTabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale, as on the home screen.
            return getString(tabs.get(position).titleResId).toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            try {
                result = tabs.get(position).fragmentClass.newInstance();
                // A null name is not passed on. If the fragment is not an ArtistNameReceiver, the
                // cast throws after result is already assigned, so the fragment is still returned
                // without a name; null is returned only when newInstance fails.
                if (artistName != null) {
                    ((ArtistNameReceiver) result).setArtistName(artistName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    /**
     * Pairs a tab title resource with the fragment class that getItem instantiates.
     */
    private class ArtistTabInfo {
        int titleResId;
        Class<? extends BaseFragment> fragmentClass;
    }
}
