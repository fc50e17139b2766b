package com.mivorio.dev546104.app980709;

/**
 * Shows dialog 2 with only title and location, leaving the other info fields blank.
 */
final class ShowTrackRunnable
  implements Runnable
{
  final Audio539567 outer;
  final AudioItem item;
  
  ShowTrackRunnable(Audio539567 paramAudio539567, AudioItem paramAudioItem)
  {
    outer = paramAudio539567;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio539567.access$5300(outer);
    Audio539567.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoLocation = item.location;
    Audio539567.access$5100(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
