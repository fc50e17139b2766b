package com.mivorio.dev546104.app980709;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets the info of one track in the background and hands it to its callback, unless cancelled.
 * A null result from doInBackground is a failure.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    final InfoCallback callback;

    InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null result goes to onFailure instead. A cancelled task never reaches this method,
        // because AsyncTask calls onCancelled in its place.
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            callback.onFailure();
        }
    }

    /**
     * The artist, album and year tags of the retriever's source as one line, e.g.
     * "Artist, Album, 1999"; the empty info when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String[] tags = {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        StringBuilder text = new StringBuilder();
        for (String tag : tags) {
            // Null and empty tags are skipped, and a comma goes only between kept tags, e.g. an
            // artist and a year alone give "Artist, 1999".
            if (tag != null && tag.length() > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(tag);
            }
        }
        if (text.length() == 0) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.streamTitle = text.toString();
        return info;
    }
}
