/*
 * Passes metadata fetch progress to the owner: fetched track info is shown for the stored item,
 * and for the two listed error codes the failing url is written to the owner's lastBadHtml field.
 */
package com.mivorio.dev546104.app980709;

final class Audio539564MetadataProgressListener implements
		MetadataFetchTask.ProgressListener {

	final Audio539571 owner;
	final AudioItem item;

	Audio539564MetadataProgressListener(final Audio539571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

	@Override
	public final void onLoadError(final String url,
			final int resultCode) {
		// Only result codes -3 and -1 store the url; other codes are ignored.
		if (resultCode == MetadataFetchTask.ERROR_BAD_HTML || resultCode == MetadataFetchTask.ERROR_CONNECTION) {
			// This overwrites the field, so only the most recent failing url is kept.
			owner.lastBadHtml = url;
		}
	}

}
