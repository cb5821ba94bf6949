/*
 * Fills the player's track-info fields when no metadata is available: it removes dialog 3, resets
 * and refreshes the player, takes title and path from the item, leaves other fields empty, then
 * prepares the track view and shows dialog 2.
 */
package com.el.alfa.aslam;

final class Audioplayer_1608208556_9df3c70e13_NoTrackInfo implements Runnable {
    final Audioplayer_1608208556_9df3c70e13 audioplayer;

	final AudioItem item;
	
	Audioplayer_1608208556_9df3c70e13_NoTrackInfo(Audioplayer_1608208556_9df3c70e13 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_1608208556_9df3c70e13.resetPlayerState(this.audioplayer);
		Audioplayer_1608208556_9df3c70e13.refreshDisplay(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		// The chained assignment sets genre, album and artist all to "".
		this.audioplayer.infoGenre = this.audioplayer.infoAlbum = this.audioplayer.infoArtist = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoPath = this.item.path;
		Audioplayer_1608208556_9df3c70e13.prepareTrackView(this.audioplayer);
		this.audioplayer.trackInfoReady = true;
		this.audioplayer.showDialog(2);
	}
}
