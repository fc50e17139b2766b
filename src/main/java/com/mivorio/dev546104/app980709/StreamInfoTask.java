/*
 * Reads a track's tags from a URL on InfoTask's background thread. doInBackground points a
 * MediaMetadataRetriever at the first parameter, and readTags, from InfoTask, builds the
 * TrackInfo. A runtime failure, such as an unreachable URL, yields null instead.
 */
package com.mivorio.dev546104.app980709;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class StreamInfoTask extends InfoTask<String> {

    StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a header map and is the one meant for network URLs; no headers
            // are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on every path, including the null return, so the retriever is always
                // released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
