/*
 * Passes a metadata fetch's results for one item to its Audio539557 screen: track info goes to
 * showTrackInfo, and a url that failed is kept in lastBadHtml.
 */
package com.mivorio.dev546104.app980709;

final class Audio539560MetadataProgressListener implements MetadataFetchTask.ProgressListener
{
    final Audio539557 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        // Only bad HTML and connection errors are recorded; other codes leave lastBadHtml as it
        // was.
        if (code == MetadataFetchTask.ERROR_BAD_HTML || code == MetadataFetchTask.ERROR_CONNECTION)
            owner.lastBadHtml = url;
    }

    Audio539560MetadataProgressListener(Audio539557 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
