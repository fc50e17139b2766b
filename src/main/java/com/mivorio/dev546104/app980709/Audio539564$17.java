package com.mivorio.dev546104.app980709;

final class Audio539564$17 implements
		DialogCallback {

	final Audio539564 owner;
	final AudioItem item;

	Audio539564$17(final Audio539564 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes dialog 3, fills the info fields from the track data, or blanks them when trackInfo is
	 * null, and then shows dialog 2.
	 */
	@Override
	public final void onResult(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio539564.access$5300(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {

			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio539564.access$5100(owner);
		// Set before showDialog so the dialog sees the pending info when it is built.
		owner.infoDialogPending = true;
		
		Audio539564.access$5500(owner);

		owner.showDialog(2);
	}

}
