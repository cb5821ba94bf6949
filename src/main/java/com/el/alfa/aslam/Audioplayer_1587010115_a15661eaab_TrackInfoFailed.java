/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.el.alfa.aslam;

import android.widget.Toast;

final class Audioplayer_1587010115_a15661eaab_TrackInfoFailed
  implements Runnable
{
  final Audioplayer_1587010115_a15661eaab outer;

  @Override
  public void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audioplayer_1587010115_a15661eaab_TrackInfoFailed(Audioplayer_1587010115_a15661eaab outer)
  {
    this.outer = outer;
  }
}
