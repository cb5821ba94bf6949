package com.el.alfa.aslam;

import android.app.PendingIntent;

/**
 * What a client of the audio cache may ask of it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPinned(String fromUri, boolean pinned);

    void setItemProgress(String fromUri, int percent);

    void setItemProgressStatus(String fromUri, int percent, CacheItem.Status status);

    String getCacheDirectory();

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplaySend);
}
