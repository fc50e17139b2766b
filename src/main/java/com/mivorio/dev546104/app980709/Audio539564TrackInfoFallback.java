/*
 * Shows the track info dialog with only the item's title and description and blanks the other
 * fields. Before that it closes the abort dialog and clears the pending task and item.
 */
package com.mivorio.dev546104.app980709;

final class Audio539564TrackInfoFallback implements Runnable {

	final Audio539571 owner;
	final AudioItem item;

	Audio539564TrackInfoFallback(final Audio539571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);

		owner.pendingTask = null;
        owner.pendingTrackItem = null;
        
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// These are the same values the details callback sets when its result is null, so both
		// paths open the dialog in the same state.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP);
	}

}
