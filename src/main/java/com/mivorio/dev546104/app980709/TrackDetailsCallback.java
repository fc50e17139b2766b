/*
 * LoadCallback that, once track details arrive, replaces the progress dialog with the track-info
 * dialog, taking the title and description from the AudioItem and the artist, album and year from
 * the details.
 */
package com.mivorio.dev546104.app980709;

final class TrackDetailsCallback
  implements LoadCallback
{
  final Audio539570 outer;
  final AudioItem item;
  
  TrackDetailsCallback(Audio539570 owner, AudioItem item)
  {
    outer = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackDetails details)
  {
    outer.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // Null details leave artist, album and year as empty strings rather than nulls; shoutcast is
    // blank in both cases.
    if (details != null)
    {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoYear = details.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.bindTrackInfo();
    outer.showingTrackInfo = true;
    // Here resetLoadState runs after binding, whereas ShowTrackRunnable calls it before.
    outer.resetLoadState();
    outer.showDialog(Audio539570.DIALOG_TRACK_INFO);
  }
}
