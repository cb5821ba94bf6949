package com.el.alfa.aslam;

/**
 * What ItemLoader got for an item: its local file, or null when the load failed.
 */
public class LoadResult {
    public final String file;

    LoadResult(String file) {
        this.file = file;
    }
}
