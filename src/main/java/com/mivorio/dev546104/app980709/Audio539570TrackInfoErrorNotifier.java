/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539570TrackInfoErrorNotifier
    implements Runnable
{

    Audio539570TrackInfoErrorNotifier(Audio539570 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio539570 owner;
}
