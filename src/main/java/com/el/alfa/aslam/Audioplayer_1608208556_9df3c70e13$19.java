package com.el.alfa.aslam;

import android.widget.Toast;

final class Audioplayer_1608208556_9df3c70e13$19 implements java.lang.Runnable {
    final Audioplayer_1608208556_9df3c70e13 audioplayer;

	Audioplayer_1608208556_9df3c70e13$19(Audioplayer_1608208556_9df3c70e13 audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
