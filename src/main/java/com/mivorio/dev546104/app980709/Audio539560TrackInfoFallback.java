/*
 * Shows the track info dialog (2) for an item with only its title and description, after closing
 * dialog 3 and clearing the running task and pending item; artist, album, year and shoutcast text
 * are set empty.
 */
package com.mivorio.dev546104.app980709;

final class Audio539560TrackInfoFallback
    implements Runnable
{
    final Audio539557 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio539560TrackInfoFallback(Audio539557 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
