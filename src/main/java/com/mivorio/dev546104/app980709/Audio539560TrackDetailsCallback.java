/*
 * When track details have loaded, closes dialog 3, clears the owner's running task and pending
 * item, fills its track info fields from the item and the details, and opens dialog 2 to show
 * them.
 */
package com.mivorio.dev546104.app980709;

final class Audio539560TrackDetailsCallback implements LoadCallback
{
    final Audio539557 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackDetails trackdetails)
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        // Without details the dialog still opens, with artist, album and year set empty so values
        // from an earlier track are not shown.
        if (trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The info dialog always opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    Audio539560TrackDetailsCallback(Audio539557 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
