package com.mivorio.dev546104.app980709;

final class Audio539560$18
    implements Runnable
{
    final Audio539560 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fills the same fields as the loaded-details callback but always leaves artist, album and
        // year empty, so only title and description come from the item.
        this$0.removeDialog(3);
        Audio539560.access$5300(this$0);
        Audio539560.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio539560.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio539560$18(Audio539560 audio539560, AudioItem audioitem)
    {
        this$0 = audio539560;
        val$item = audioitem;
    }
}
