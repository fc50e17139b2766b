package com.mivorio.dev546104.app980709;

/**
 * Passes fetched track info to the outer activity and keeps only error messages.
 */
final class TrackInfoListener
  implements MetadataFetchTask.ProgressListener
{
  final Audio539570 outer;
  final AudioItem item;
  
  TrackInfoListener(Audio539570 paramAudio539570, AudioItem paramAudioItem)
  {
    outer = paramAudio539570;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.showTrackInfo(item, paramTrackInfo);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are stored as errors; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadHtml = paramString;
    }
  }
}
