package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab$16
  implements ItemLoader.LoadListener
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  /**
   * Forwards the result together with the item captured when this listener was created.
   */
  @Override
  public void onLoaded(LoadResult paramLoadResult)
  {
    Audioplayer_1587010115_a15661eaab.access$3300(this.outer, this.audioItem, paramLoadResult);
  }

  /**
   * Other codes are ignored, so errorMessage keeps the last -3 or -1 message.
   */
  @Override
  public void onStatus(String paramString, int paramInt)
  {
    // codes -3 and -1 carry an error message to keep
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.errorMessage = paramString;
  }

  Audioplayer_1587010115_a15661eaab$16(Audioplayer_1587010115_a15661eaab paramAudioplayer_1587010115_a15661eaab, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1587010115_a15661eaab;
    this.audioItem = paramAudioItem;
  }
}
