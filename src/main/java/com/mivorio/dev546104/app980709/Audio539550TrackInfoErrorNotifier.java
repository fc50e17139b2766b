/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * using the audio activity as the context.
 */
package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539550TrackInfoErrorNotifier implements Runnable {
    final Audio539550 audio;

    Audio539550TrackInfoErrorNotifier(Audio539550 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
