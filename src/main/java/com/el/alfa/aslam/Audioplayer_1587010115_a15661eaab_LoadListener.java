/*
 * Carries one tapped item's load back to its player, keeping the message of a failed load so that
 * handleLoadResult can show it.
 */
package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab_LoadListener
  implements ItemLoader.LoadListener
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  @Override
  public void onLoaded(LoadResult result)
  {
    Audioplayer_1587010115_a15661eaab.handleLoadResult(this.outer, this.audioItem, result);
  }

  /**
   * ItemLoader calls this just before onLoaded with a null file, so the message is set by then.
   */
  @Override
  public void onStatus(String message, int code)
  {
    // codes -3 and -1 carry an error message to keep
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }

  Audioplayer_1587010115_a15661eaab_LoadListener(Audioplayer_1587010115_a15661eaab outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
