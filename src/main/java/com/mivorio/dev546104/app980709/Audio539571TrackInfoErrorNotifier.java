package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539571TrackInfoErrorNotifier
    implements Runnable
{

    final Audio539571 this$0;

    Audio539571TrackInfoErrorNotifier(Audio539571 audio539571)
    {
        this$0 = audio539571;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast in place of the track info.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
