/*
 * Downloads one URL per queued intent into a temporary file, moves it to the requested path when
 * done, and reports each stage as a local broadcast. Start and cancel intents run on the
 * IntentService's single worker thread in the order they arrive. The shared cancelled set is the
 * one link between the main thread and that worker: onStartCommand adds a URL at once, the
 * download loop polls the set between reads, and the queued cancel intent later removes the URL.
 * Each broadcast copies the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so that receivers
 * can match it to their own request.
 */
package com.el.alfa.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, writing to a temporary file
 * beside TO_PATH until the download is complete. Reports through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent is seen twice: once by onStartCommand on the main thread, and later by
     * onHandleIntent when it reaches the front of the queue.
     */
    static final String ACTION_CANCEL = "com.el.alfa.aslam.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.el.alfa.aslam.FileDownloader.broadcast.";

    // URLs whose queued or running download is cancelled; cleared when the CANCEL intent is handled
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches a download
        // that runs or waits.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel's FROM_URI must equal the FROM_URI of the download it targets, because
            // the set is matched by exact string.
            cancelled.add(intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
        // The temp file is created beside TO_PATH, so the later renameTo stays on the same
        // filesystem.
        File temp = new File(CacheItem.tempPath(toPath));
        HttpURLConnection connection = null;
        try {
            // A download cancelled while it waited in the queue ends here, before any connection
            // is opened.
            if (cancelled.contains(fromUri)) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.el.alfa.aslam.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only codes of 400 and above count as failures; any lower code is read as the body.
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped before matching, so "audio/mpeg; charset=x" becomes
            // "audio/mpeg", and a missing header becomes "".
            type = (type == null) ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.el.alfa.aslam.extra.UNACCEPTABLE_MIME_TYPES");
            // The bare type must match an entry exactly, and the comparison is case-sensitive.
            if (refused != null && refused.contains(type)) {
                broadcastError(intent, "Unacceptable MIME type: " + type);
                return;
            }
            broadcast(intent, "DOWNLOADING", null);
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 in every
            // progress broadcast.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Creates the parent folders so that FileOutputStream can create the temp file.
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so a cancel stops the copy
                    // within one buffer of up to 64 KiB.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra("com.el.alfa.aslam.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.el.alfa.aslam.extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progress);
                }
            }
            // A cancel that arrives during the copy leaves a partial file, which is deleted here
            // instead of being moved.
            if (cancelled.contains(fromUri)) {
                temp.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (temp.renameTo(new File(toPath))) {
                // The copy of the request carries every request extra into DOWNLOADED; broadcast
                // then replaces its action.
                broadcast(intent, "DOWNLOADED", new Intent(intent));
            } else {
                broadcastError(intent, "Unable to move " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it is
            // also reported here as ERROR.
            broadcastError(intent, e.toString());
        } finally {
            // After a successful rename no file is left at the temp path, so this delete only
            // removes what an error or early return left behind.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra("com.el.alfa.aslam.extra.ERROR_MESSAGE", message);
        broadcast(request, "ERROR", error);
    }

    /**
     * Sends the given broadcast (or a new one) with the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private void broadcast(Intent request, String name, Intent broadcast) {
        if (broadcast == null) {
            broadcast = new Intent();
        }
        broadcast.setAction(BROADCAST_PREFIX + name);
        // A copied request still names this service as its component; clearing it leaves the
        // receivers' action and category filters to do the matching.
        broadcast.setComponent(null);
        // IntentFilter requires every category of an intent to be in the filter, so each receiver
        // must add CATEGORY_DEFAULT, as ItemLoader does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.el.alfa.aslam.extra.FROM_URI", request.getStringExtra("com.el.alfa.aslam.extra.FROM_URI"));
        broadcast.putExtra("com.el.alfa.aslam.extra.TO_PATH", request.getStringExtra("com.el.alfa.aslam.extra.TO_PATH"));
        broadcast.putExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME"));
        broadcastManager.sendBroadcast(broadcast);
    }
}
