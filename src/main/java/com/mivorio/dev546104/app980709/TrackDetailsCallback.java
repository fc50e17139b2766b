package com.mivorio.dev546104.app980709;

/**
 * Fills the track info fields from loaded details and shows dialog 2 in place of dialog 3.
 */
final class TrackDetailsCallback
  implements LoadCallback
{
  final Audio539570 outer;
  final AudioItem item;
  
  TrackDetailsCallback(Audio539570 paramAudio539570, AudioItem paramAudioItem)
  {
    outer = paramAudio539570;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackDetails paramTrackDetails)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // Missing details leave artist, album and year empty rather than keeping the previous track's
    // values.
    if (paramTrackDetails != null)
    {
      outer.trackInfoArtist = paramTrackDetails.artist;
      outer.trackInfoAlbum = paramTrackDetails.album;
      outer.trackInfoYear = paramTrackDetails.year;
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
    outer.resetLoadState();
    outer.showDialog(2);
  }
}
