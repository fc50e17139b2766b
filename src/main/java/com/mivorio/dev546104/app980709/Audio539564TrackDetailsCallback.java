/*
 * Handles a finished track detail load by closing the abort dialog, clearing the pending task and
 * item, and filling the owner's track info fields. Title and description come from the item, and
 * artist, album and year come from the result. The track info dialog is then shown.
 */
package com.mivorio.dev546104.app980709;

final class Audio539564TrackDetailsCallback implements
		LoadCallback {

	final Audio539571 owner;
	final AudioItem item;

	Audio539564TrackDetailsCallback(final Audio539571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackDetails trackInfo) {
		owner.removeDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);

		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog does not show values left
		// from an earlier track.
		if (trackInfo != null) {

			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resetting the scroll makes the dialog open at its top for each new track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.pendingTrackItem = null;

		owner.showDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP);
	}

}
