package com.mivorio.dev546104.app980709;

final class Audio539557$18
    implements Runnable
{
    final Audio539557 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fills the same fields as the loaded-details callback but always leaves artist, album and
        // year empty, so only title and description come from the item.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio539557$18(Audio539557 audio539557, AudioItem audioitem)
    {
        this$0 = audio539557;
        val$item = audioitem;
    }
}
