package com.mivorio.dev546104.app980709;

/**
 * Fills the track info fields from loaded details and shows dialog 2 in place of dialog 3.
 */
final class TrackDetailsCallback
  implements LoadCallback
{
  final Audio539567 outer;
  final AudioItem item;
  
  TrackDetailsCallback(Audio539567 paramAudio539567, AudioItem paramAudioItem)
  {
    outer = paramAudio539567;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackDetails paramTrackDetails)
  {
    outer.removeDialog(3);
    Audio539567.access$5300(outer);
    outer.infoTitle = item.title;
    // Missing details leave artist, album and year empty rather than keeping the previous track's
    // values.
    if (paramTrackDetails != null)
    {
      outer.infoArtist = paramTrackDetails.artist;
      outer.infoAlbum = paramTrackDetails.album;
      outer.infoYear = paramTrackDetails.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoLocation = item.location;
    Audio539567.access$5100(outer);
    outer.trackInfoShown = true;
    Audio539567.access$5500(outer);
    outer.showDialog(2);
  }
}
