package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab_TrackInfoListener
  implements ResultListener
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  /**
   * Swaps dialog 3 for dialog 2 once the info fields are filled. A null result blanks artist,
   * album and genre so values from an earlier item do not show. infoReady is set before
   * refreshDisplay runs.
   */
  @Override
  public void onResult(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1587010115_a15661eaab.resetPlayerState(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1587010115_a15661eaab.prepareTrackView(this.outer);
    this.outer.infoReady = true;
    Audioplayer_1587010115_a15661eaab.refreshDisplay(this.outer);
    this.outer.showDialog(2);
  }

  Audioplayer_1587010115_a15661eaab_TrackInfoListener(Audioplayer_1587010115_a15661eaab outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
