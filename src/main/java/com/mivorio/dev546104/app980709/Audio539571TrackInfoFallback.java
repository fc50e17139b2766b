package com.mivorio.dev546104.app980709;

final class Audio539571TrackInfoFallback  implements Runnable
{
    final Audio539571 this$0;
    final AudioItem val$item;

    Audio539571TrackInfoFallback (Audio539571 audio539571, AudioItem audioitem)
    {
        this$0 = audio539571;
        val$item = audioitem;
    }

    @Override
    public final void run ()
    {
        // Fallback path that shows only the item's own title and description, with every other
        // field cleared.
        this$0.removeDialog (3);
        this$0.pendingTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog (2);
    }
}
