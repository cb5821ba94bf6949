/*
 * Binds one AudioItem to an item-loader callback: onLoaded passes the result with that item to
 * handleLoadResult, and onStatus may record the message on the player.
 */
package com.el.alfa.aslam;

final class Audioplayer_1608208556_9df3c70e13_LoadListener implements ItemLoader.LoadListener {
    final Audioplayer_1608208556_9df3c70e13 audioplayer;

	final AudioItem item;
	
	Audioplayer_1608208556_9df3c70e13_LoadListener(Audioplayer_1608208556_9df3c70e13 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		this.audioplayer.handleLoadResult(this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message. All other codes are ignored.
		if (code == -3 || code == -1) {
			// Each matching call overwrites errorMessage, so only the latest such message is kept.
			this.audioplayer.errorMessage = message;
		}
	}
}
