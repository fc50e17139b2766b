package com.mivorio.dev546104.app980709;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class ErrorToastRunnable
  implements Runnable
{
  final Audio539570 outer;
  
  ErrorToastRunnable(Audio539570 paramAudio539570)
  {
    outer = paramAudio539570;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
