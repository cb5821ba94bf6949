package com.el.alfa.aslam;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a local audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of the file at path; throws when the file can't be read.
     */
    static TrackInfo read(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (null != value) ? value : "";
    }
}
