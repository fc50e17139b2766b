package com.mivorio.dev546104.app980709;

final class Audio539570MetadataProgressListener
    implements MetadataFetchTask.ProgressListener
{

    /**
     * Holds the owning screen and the item whose metadata is being fetched.
     */
    Audio539570MetadataProgressListener(Audio539570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The item passed is the one this listener was built with.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        // For codes -3 and -1 the url is kept on the owner; other codes are ignored.
        if (code == MetadataFetchTask.ERROR_BAD_HTML || code == MetadataFetchTask.ERROR_CONNECTION)
            owner.lastBadHtml = url;
    }

    /**
     * Both are set in the constructor, before any callback can run.
     */
    final Audio539570 owner;
    final AudioItem item;
}
