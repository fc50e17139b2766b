/*
 * Progress listener bound to one audio item: it forwards fetched track info to the activity for
 * that item, and it records in the activity's lastBadHtml the URL of any fetch that failed with a
 * bad-HTML or connection error.
 */
package com.mivorio.dev546104.app980709;

final class Audio539550MetadataProgressListener
        implements MetadataFetchTask.ProgressListener {
    final Audio539550 audio;
    final AudioItem item;

    Audio539550MetadataProgressListener(Audio539550 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int error) {
        if (error == MetadataFetchTask.ERROR_BAD_HTML || error == MetadataFetchTask.ERROR_CONNECTION) {
            this.audio.lastBadHtml = url;
        }
    }
}
