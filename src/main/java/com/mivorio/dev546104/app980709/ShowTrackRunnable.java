/*
 * Runnable that swaps the owner's progress dialog for the track-info dialog, filled only from the
 * AudioItem.
 */
package com.mivorio.dev546104.app980709;

/**
 * Shows dialog 2 with only title and description, leaving the other info fields blank.
 */
final class ShowTrackRunnable
  implements Runnable
{
  final Audio539570 outer;
  final AudioItem item;
  
  ShowTrackRunnable(Audio539570 owner, AudioItem item)
  {
    outer = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // clearTrackInfo and resetLoadState run before any field is assigned, so bindTrackInfo sees
    // only the values set below.
    outer.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
    outer.clearTrackInfo();
    outer.resetLoadState();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.bindTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio539570.DIALOG_TRACK_INFO);
  }
}
