package com.el.alfa.aslam;

import android.widget.Toast;

final class Audioplayer_1587010115_a15661eaab$19
  implements Runnable
{
  final Audioplayer_1587010115_a15661eaab outer;

  /**
   * Closes dialog 3 and shows a long toast. The info fields are left unchanged.
   */
  @Override
  public void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1587010115_a15661eaab$19(Audioplayer_1587010115_a15661eaab paramAudioplayer_1587010115_a15661eaab)
  {
    this.outer = paramAudioplayer_1587010115_a15661eaab;
  }
}
