package com.mivorio.dev546104.app980709;

final class Audio539560$17 implements LoadCallback
{
    final Audio539557 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(TrackDetails trackdetails)
    {
        // Removes dialog 3 before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than left from the previous track.
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    Audio539560$17(Audio539557 audio539560, AudioItem audioitem)
    {
        this$0 = audio539560;
        val$item = audioitem;
    }
}
