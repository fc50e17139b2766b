/*
 * Opens the track-info dialog for one item without fetched details. It dismisses the abort dialog,
 * clears the owner's pending task and item, and fills in only the title and description.
 */
package com.mivorio.dev546104.app980709;

final class Audio539571TrackInfoFallback  implements Runnable
{
    final Audio539571 owner;
    final AudioItem item;

    Audio539571TrackInfoFallback (Audio539571 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        owner.removeDialog (Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier item
        // are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog (Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP);
    }
}
