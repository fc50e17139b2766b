package com.mivorio.dev546104.app980709;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched; leaves every track-info field and pending reference as
 * it was.
 */
final class Audio539560TrackInfoErrorNotifier
    implements Runnable
{
    final Audio539557 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first so the toast does not appear under it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio539560TrackInfoErrorNotifier(Audio539557 owner)
    {
        this.owner = owner;
    }
}
