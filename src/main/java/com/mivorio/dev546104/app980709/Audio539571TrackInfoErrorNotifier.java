/*
 * Dismisses the owner's track-info abort dialog, then shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539571TrackInfoErrorNotifier
    implements Runnable
{

    final Audio539571 owner;

    Audio539571TrackInfoErrorNotifier(Audio539571 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio539571.AUDIO_PLAYER_TRACK_INFO_HTTP_ABORT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
