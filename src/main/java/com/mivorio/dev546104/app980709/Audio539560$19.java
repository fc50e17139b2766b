package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class Audio539560$19
    implements Runnable
{
    final Audio539557 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 first so the toast does not appear under it; the duration argument 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio539560$19(Audio539557 audio539560)
    {
        this$0 = audio539560;
    }
}
