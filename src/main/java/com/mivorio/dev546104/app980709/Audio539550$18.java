package com.mivorio.dev546104.app980709;

final class Audio539550$18 implements Runnable {
    final Audio539550 audio;
    final AudioItem item;

    Audio539550$18(Audio539550 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio539550.resetTrackFields(this.audio);
        Audio539550.updateDisplay(this.audio);
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.lyrics = "";
        this.audio.duration = this.item.duration;
        Audio539550.prepareTrackDialog(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
