/*
 * Load callback that closes dialog 3, clears the activity's pending info task, and copies the
 * item's title and description plus the loaded artist, album and year into the activity's
 * track-info fields. It then opens dialog 2 to show them.
 */
package com.mivorio.dev546104.app980709;

final class Audio539550TrackDetailsCallback implements LoadCallback {
    final Audio539550 audio;
    final AudioItem item;

    Audio539550TrackDetailsCallback(Audio539550 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackDetails trackDetails) {

        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null details still open the dialog, with empty artist, album and year.
        if (trackDetails == null) {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        } else {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll resets to the top so the new details start from their beginning.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}
