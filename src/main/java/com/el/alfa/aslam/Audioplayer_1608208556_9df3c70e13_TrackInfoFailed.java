/*
 * Runs when track info cannot be read. It closes the waiting dialog 3 and shows a long toast,
 * leaving the info fields and dialog 2 as they were.
 */
package com.el.alfa.aslam;

import android.widget.Toast;

final class Audioplayer_1608208556_9df3c70e13_TrackInfoFailed implements Runnable {
    final Audioplayer_1608208556_9df3c70e13 audioplayer;

	Audioplayer_1608208556_9df3c70e13_TrackInfoFailed(Audioplayer_1608208556_9df3c70e13 audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
