package com.el.alfa.aslam;

/**
 * Receives the track info that ItemLoader read, on the main thread.
 */
interface ResultListener {
    void onResult(TrackInfo trackInfo);
}
