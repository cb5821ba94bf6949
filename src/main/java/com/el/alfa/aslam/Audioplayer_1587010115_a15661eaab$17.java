package com.el.alfa.aslam;

final class Audioplayer_1587010115_a15661eaab$17
  implements ResultListener
{
  final Audioplayer_1587010115_a15661eaab outer;
  final AudioItem audioItem;

  /**
   * Swaps dialog 3 for dialog 2 once the info fields are filled. A null result blanks artist,
   * album and genre so values from an earlier item do not show. infoReady is set before
   * access$5500 runs.
   */
  @Override
  public void onResult(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1587010115_a15661eaab.access$5300(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1587010115_a15661eaab.access$5100(this.outer);
    this.outer.infoReady = true;
    Audioplayer_1587010115_a15661eaab.access$5500(this.outer);
    this.outer.showDialog(2);
  }

  Audioplayer_1587010115_a15661eaab$17(Audioplayer_1587010115_a15661eaab paramAudioplayer_1587010115_a15661eaab, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1587010115_a15661eaab;
    this.audioItem = paramAudioItem;
  }
}
