package com.mivorio.dev546104.app980709;

final class Audio539570TrackInfoFallback
    implements Runnable
{

    /**
     * Shows the track-info dialog with only the item's title and description, with the other
     * fields blank.
     */
    Audio539570TrackInfoFallback(Audio539570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetLoadState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio539570 owner;
    final AudioItem item;
}
