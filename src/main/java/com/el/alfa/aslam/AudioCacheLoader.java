/*
 * Loads one cache map per request on the IntentService worker thread. It reads the app file named
 * by FILENAME and hands the map to AudioCacheService.registerCache. It then sends a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.el.alfa.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers the map under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
        String result;
        try {
            // registerCache runs only after read returns, so a missing or malformed file registers
            // nothing. FileNotFoundException is caught before IOException because it is a subclass
            // of it.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(openFileInput(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.el.alfa.aslam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied from the request unchanged, defaulting to false, for
        // receivers to act on.
        broadcast.putExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
