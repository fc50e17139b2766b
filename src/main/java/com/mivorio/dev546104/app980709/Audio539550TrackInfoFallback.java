/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast text blank. This is the same state
 * Audio539550TrackDetailsCallback sets for null details.
 */
package com.mivorio.dev546104.app980709;

final class Audio539550TrackInfoFallback implements Runnable {
    final Audio539550 audio;
    final AudioItem item;

    Audio539550TrackInfoFallback(Audio539550 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Clearing infoTask and gettingTrackInfo before the dialog opens marks the fetch as
        // finished.
        this.audio.infoTask = null;
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
