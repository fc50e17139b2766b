/*
 * Shows the track-info dialog with only the item's title and description and all other fields
 * blank. The result matches the details callback with null details, except that the load state is
 * reset before the fields are filled rather than after binding.
 */
package com.mivorio.dev546104.app980709;

final class Audio539570TrackInfoFallback
    implements Runnable
{

    Audio539570TrackInfoFallback(Audio539570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog(Audio539570.DIALOG_TRACK_INFO);
    }

    final Audio539570 owner;
    final AudioItem item;
}
