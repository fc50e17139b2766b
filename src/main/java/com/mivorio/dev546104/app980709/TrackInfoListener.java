package com.mivorio.dev546104.app980709;

/**
 * Passes fetched track info to the outer activity and keeps only error messages.
 */
final class TrackInfoListener
  implements MetadataFetchTask.ProgressListener
{
  final Audio539567 outer;
  final AudioItem item;
  
  TrackInfoListener(Audio539567 paramAudio539567, AudioItem paramAudioItem)
  {
    outer = paramAudio539567;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Audio539567.access$3300(outer, item, paramTrackInfo);
  }
  
  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are stored as errors; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.errorMessage = paramString;
    }
  }
}
