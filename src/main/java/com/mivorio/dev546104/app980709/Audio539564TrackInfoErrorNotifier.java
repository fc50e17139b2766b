/*
 * Closes the abort dialog and shows a long toast saying track info could not be fetched. It must
 * run on a thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539564TrackInfoErrorNotifier implements Runnable {

	final Audio539571 owner;

	Audio539564TrackInfoErrorNotifier(Audio539571 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
