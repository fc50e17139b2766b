/*
 * Handles finished track-detail loading. It closes the progress dialog and fills the owner's
 * track-info fields, taking artist, album and year from the details, or blanks when details are
 * null. Title and description always come from the item. It then binds the fields, resets the load
 * state and shows the track-info dialog.
 */
package com.mivorio.dev546104.app980709;

final class Audio539570TrackDetailsCallback
    implements LoadCallback
{

    Audio539570TrackDetailsCallback(Audio539570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackDetails details)
    {
        owner.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetLoadState();
        owner.showDialog(Audio539570.DIALOG_TRACK_INFO);
    }

    final Audio539570 owner;
    final AudioItem item;
}
