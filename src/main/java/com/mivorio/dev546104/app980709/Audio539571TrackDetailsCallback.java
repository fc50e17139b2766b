package com.mivorio.dev546104.app980709;

final class Audio539571TrackDetailsCallback
    implements LoadCallback
{

    final Audio539571 this$0;
    final AudioItem val$item;

    Audio539571TrackDetailsCallback(Audio539571 audio539571, AudioItem audioitem)
    {
        this$0 = audio539571;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackDetails trackdetails)
    {
        // Dialog 3 is closed before dialog 2 shows the track info.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without fetched details, the artist, album and year are cleared so values from an
        // earlier track do not show up.
        if(trackdetails != null)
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
        // The Shoutcast field is always cleared, since this path loads plain track details.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
