package com.mivorio.dev546104.app980709;

final class Audio539550$17 implements LoadCallback {
    final Audio539550 audio;
    final AudioItem item;

    Audio539550$17(Audio539550 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackDetails trackDetails) {

        this.audio.removeDialog(3);
        Audio539550.resetTrackFields(this.audio);
        this.audio.title = this.item.title;
        // Null details still open the dialog, with empty artist, album and genre.
        if (trackDetails == null) {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        } else {
            this.audio.artist = trackDetails.artist;
            this.audio.album = trackDetails.album;
            this.audio.genre = trackDetails.genre;
        }
        this.audio.lyrics = "";
        this.audio.duration = this.item.duration;
        Audio539550.prepareTrackDialog(this.audio);
        // The flag is set before updateDisplay so the display shows the loaded state.
        this.audio.infoLoaded = true;
        Audio539550.updateDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
