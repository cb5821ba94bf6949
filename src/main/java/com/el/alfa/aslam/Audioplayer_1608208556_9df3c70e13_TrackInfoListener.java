/*
 * Fills the player's track-info fields from a lookup result, taking title and path from the item.
 * Artist, album and genre come from the result, or become "" when it is null.
 */
package com.el.alfa.aslam;

final class Audioplayer_1608208556_9df3c70e13_TrackInfoListener implements ResultListener {
    final Audioplayer_1608208556_9df3c70e13 audioplayer;

	final AudioItem item;
	
	Audioplayer_1608208556_9df3c70e13_TrackInfoListener(Audioplayer_1608208556_9df3c70e13 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.audioplayer.removeDialog(3);
		Audioplayer_1608208556_9df3c70e13.resetPlayerState(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.audioplayer.infoArtist = trackInfo.artist;
			this.audioplayer.infoAlbum = trackInfo.album;
			this.audioplayer.infoGenre = trackInfo.genre;
		} else {
			this.audioplayer.infoGenre = this.audioplayer.infoAlbum = this.audioplayer.infoArtist = "";
		}
		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1608208556_9df3c70e13.prepareTrackView(this.audioplayer);
		this.audioplayer.trackInfoReady = true;
		// Unlike NoTrackInfo, the refresh here comes after the fields are filled and
		// trackInfoReady is set.
		Audioplayer_1608208556_9df3c70e13.refreshDisplay(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
