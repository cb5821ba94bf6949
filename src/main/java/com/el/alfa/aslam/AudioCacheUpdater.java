/*
 * Handles only SET_DOWNLOADED requests, on the worker thread. It takes the registered map for
 * AUDIO_CACHE_FILENAME, or else reads that file, or else starts an empty map of the default size.
 * It records PATH, cached and DOWNLOADED for KEY and writes the map back to the same file. The
 * broadcast starts as ERROR and is switched to SAVED only once the write returns.
 */
package com.el.alfa.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded and cached at PATH in the cache AUDIO_CACHE_FILENAME, which is not the
 * current one, and writes that cache's file. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same foreground notification as AudioCacheSaver while the file is written.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.el.alfa.aslam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.el.alfa.aslam.extra.KEY");
        String path = intent.getStringExtra("com.el.alfa.aslam.extra.PATH");
        Intent broadcast = new Intent("com.el.alfa.aslam.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) {
                try {
                    map = AudioCacheMap.read(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // A missing file counts as a first write rather than an error. Any other read
                    // failure skips the update and leaves the ERROR action.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            // A map read from the file has no statusListener, so only a registered map reports
            // this change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(openFileOutput(filename, MODE_PRIVATE));
            broadcast.setAction("com.el.alfa.aslam.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back as the request gave them
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
