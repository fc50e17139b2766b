/*
 * Relays metadata fetch progress for one audio item to its owning Audio539571, which shows the
 * track info or remembers the URL that failed.
 */
package com.mivorio.dev546104.app980709;

final class Audio539571MetadataProgressListener  implements MetadataFetchTask.ProgressListener
{
    final Audio539571 owner;
    final AudioItem item;

    Audio539571MetadataProgressListener (Audio539571 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        owner.showTrackInfo (item, trackInfo);
    }

    @Override
    public final void onLoadError (String url, int code)
    {
        // Only bad-HTML and connection errors record the URL; any other error code is ignored.
        if (code == MetadataFetchTask.ERROR_BAD_HTML || code == MetadataFetchTask.ERROR_CONNECTION)
        {
            owner.lastBadHtml = url;
        }
    }
}
