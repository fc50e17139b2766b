package com.mivorio.dev546104.app980709;

final class Audio539564$18 implements Runnable {

	final Audio539564 owner;
	final AudioItem item;

	Audio539564$18(final Audio539564 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Used when no track data is available: closes dialog 3 and shows dialog 2 with only the
	 * item's title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio539564.access$5300(owner);
        Audio539564.access$5500(owner);
        
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio539564.access$5100(owner);
		owner.infoDialogPending = true;

		owner.showDialog(2);
	}

}
