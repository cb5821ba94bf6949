package com.el.alfa.aslam;

/**
 * One URL known to the audio cache: where its local copy lives, how far its download got, and
 * whether the local copy is kept (cached, or pinned).
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    /**
     * An item for a URL the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The file a download writes to until it is complete.
     */
    static String tempPath(String path) {
        return (null == path || path.length() == 0) ? "" : path + ".part";
    }

    public String getTempPath() {
        return tempPath(path);
    }
}
