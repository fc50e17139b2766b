/*
 * Handles loaded track details for one item. It dismisses the abort dialog and clears the owner's
 * pending task and item. It then fills the owner's track-info fields and opens the track-info
 * dialog.
 */
package com.mivorio.dev546104.app980709;

final class Audio539571TrackDetailsCallback
    implements LoadCallback
{

    final Audio539571 owner;
    final AudioItem item;

    Audio539571TrackDetailsCallback(Audio539571 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackDetails details)
    {
        owner.removeDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each opening of the dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP);
    }
}
