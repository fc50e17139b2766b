package com.mivorio.dev546104.app980709;

/**
 * Progress listener for one metadata fetch; track info is passed back to the activity for the
 * given item.
 */
final class Audio539571MetadataProgressListener  implements MetadataFetchTask.ProgressListener
{
    final Audio539571 this$0;
    final AudioItem val$item;

    Audio539571MetadataProgressListener (Audio539571 audio539571, AudioItem audioitem)
    {
        this$0 = audio539571;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackinfo)
    {
        this$0.showTrackInfo (val$item, trackinfo);
    }

    @Override
    public final void onLoadError (String s, int i)
    {
        // For error codes -3 and -1, the text is kept in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
