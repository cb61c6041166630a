/*
 * Runs one library query at a time for a keyword and returns the rows to ResultCallback through
 * App.postOnMainThread. A search made while a query is running only records the keyword. When the
 * running query's results are delivered, the last recorded keyword is searched next, so any
 * keywords typed in between are dropped. cancel stops delivery and ends this chain.
 */
package com.pelnotra.music.free.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.dianxinos.library.notify.h.n;
import com.pelnotra.music.free.App;
import com.pelnotra.music.free.musiclib.MusicLibManager;

import java.util.ArrayList;
import java.util.List;

class SearchTask {
    /**
     * Checked both in QueryTask.run and in the posted delivery runnable; once it is true, no
     * result is delivered and running stays true.
     */
    private boolean cancelled;
    private boolean running;
    private String pendingKeyword;
    /**
     * A single reusable task whose keyword field is reassigned only while running is false, so a
     * query in flight keeps its keyword.
     */
    private QueryTask queryTask = new QueryTask();
    private ResultCallback callback;
    interface ResultCallback {
        void onResults(List<SearchResult> results);
    }
    SearchTask(ResultCallback callback) {
        this.callback = callback;
    }
    void cancel() {
        this.cancelled = true;
        pendingKeyword = null;
    }

    void search(String keyword) {
        if (running) {
            // A query is in flight; remember the latest keyword and run it afterwards
            pendingKeyword = keyword;
        } else {
            running = true;
            queryTask.keyword = keyword;
            n.a(queryTask);
        }
    }

    private class QueryTask implements Runnable {
        private String keyword;

        @Override
        public void run() {
            // Unions three LIKE searches over LOCAL_MUSIC_INFO: album names as type '3', song
            // titles as type '1' with their _id, and artist names as type '2'. Sorting by type
            // lists songs, then artists, then albums. Each '#' is replaced by the keyword with its
            // double quotes doubled, because it sits inside a double-quoted literal: a"b becomes
            // a""b.
            String q = ("select  distinct album\n" +
                    "  as title ,\n" +
                    "'3' as\n" +
                    " type ,\n" +
                    "'0' as media_id\n" +
                    "  from 'LOCAL_MUSIC_INFO' where album like \"%#%\"  union all \n" +
                    "select  distinct title\n" +
                    "  as title ,\n" +
                    "'1' as\n" +
                    " type ,\n" +
                    "_id as media_id\n" +
                    "  from 'LOCAL_MUSIC_INFO' where title like \"%#%\"  union all \n" +
                    "select  distinct artist\n" +
                    "  as title ,\n" +
                    "'2' as\n" +
                    " type ,\n" +
                    "'0' as media_id\n" +
                    "  from 'LOCAL_MUSIC_INFO' where artist like \"%#%\" order by type").replace("#", keyword.replace("\"", "\"\""));
            Cursor cursor = MusicLibManager.getInstance().rawQuery(q);
            final List<SearchResult> results = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SearchResult r = new SearchResult();
                    r.title = cursor.getString(0);
                    r.type = cursor.getInt(1);
                    r.mediaId = cursor.getLong(2);
                    results.add(r);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            if (!cancelled) {
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            if (callback != null) {
                                callback.onResults(results);
                            }
                            running = false;
                            String pending = pendingKeyword;
                            if (!TextUtils.isEmpty(pending)) {
                                pendingKeyword = null;
                                search(pending);
                            }
                        }
                    }
                });
            }
        }
    }
}
