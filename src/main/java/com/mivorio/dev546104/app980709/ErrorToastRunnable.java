/*
 * Dismisses the owner's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev546104.app980709;

import android.widget.Toast;

final class ErrorToastRunnable
  implements Runnable
{
  final Audio539570 outer;
  
  ErrorToastRunnable(Audio539570 owner)
  {
    outer = owner;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(Audio539570.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
