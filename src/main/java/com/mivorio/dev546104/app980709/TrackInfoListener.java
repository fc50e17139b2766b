/*
 * Passes MetadataFetchTask progress to the owner: track info goes to showTrackInfo with the stored
 * item, and some load errors record the failing URL.
 */
package com.mivorio.dev546104.app980709;

final class TrackInfoListener
  implements MetadataFetchTask.ProgressListener
{
  final Audio539570 outer;
  final AudioItem item;
  
  TrackInfoListener(Audio539570 owner, AudioItem item)
  {
    outer = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onLoadError(String url, int code)
  {
    // Only bad-HTML and connection errors store the url in lastBadHtml; other codes are ignored.
    if ((code == MetadataFetchTask.ERROR_BAD_HTML) || (code == MetadataFetchTask.ERROR_CONNECTION)) {
      outer.lastBadHtml = url;
    }
  }
}
