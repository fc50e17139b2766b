package com.mivorio.dev546104.app980709;

final class Audio539560$16 implements MetadataFetchTask.ProgressListener
{
    final Audio539557 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other error code
        // leaves the previous value in place.
        if (i == 0xfffffffd || i == 0xffffffff)
            this$0.lastBadHtml = s;
    }

    Audio539560$16(Audio539557 audio539560, AudioItem audioitem)
    {
        this$0 = audio539560;
        val$item = audioitem;
    }
}
