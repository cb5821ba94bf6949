package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab_NoTrackInfo
  implements Runnable
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  /**
   * Fills the same fields as the result listener but without track info. Here refreshDisplay runs
   * before the fields are set and before infoReady is true.
   */
  @Override
  public void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1587010115_a15661eaab.resetPlayerState(this.outer);
    Audioplayer_1587010115_a15661eaab.refreshDisplay(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1587010115_a15661eaab.prepareTrackView(this.outer);
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }

  Audioplayer_1587010115_a15661eaab_NoTrackInfo(Audioplayer_1587010115_a15661eaab outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
