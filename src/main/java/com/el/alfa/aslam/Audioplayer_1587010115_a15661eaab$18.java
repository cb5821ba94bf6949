package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab$18
  implements Runnable
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  /**
   * Fills the same fields as the result listener but without track info. Here access$5500 runs
   * before the fields are set and before infoReady is true.
   */
  @Override
  public void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1587010115_a15661eaab.access$5300(this.outer);
    Audioplayer_1587010115_a15661eaab.access$5500(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1587010115_a15661eaab.access$5100(this.outer);
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }

  Audioplayer_1587010115_a15661eaab$18(Audioplayer_1587010115_a15661eaab paramAudioplayer_1587010115_a15661eaab, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1587010115_a15661eaab;
    this.audioItem = paramAudioItem;
  }
}
