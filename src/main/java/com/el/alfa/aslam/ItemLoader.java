package com.el.alfa.aslam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a playlist item through the audio cache: binds AudioCacheService, opens the player's own
 * named cache, and asks for the item's file or its track info.
 */
public class ItemLoader implements ServiceConnection {

    /**
     * Told of the load's result; before a failed result, onStatus gets the message, with code -3
     * when the download could not start and -1 when it failed.
     */
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final String cacheName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioItem item;
    private LoadListener loadListener;
    private ResultListener resultListener;
    private Runnable noLocalCopy;
    private Runnable readFailed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error = "com.el.alfa.aslam.AudioCache.broadcast.ERROR".equals(intent.getAction());
            String uri = intent.getStringExtra(error ? "com.el.alfa.aslam.extra.FILE" : "com.el.alfa.aslam.extra.FROM_URI");
            if (!item.path.equals(uri)) {
                return;
            }
            finish();
            if (error) {
                loadListener.onStatus(intent.getStringExtra("com.el.alfa.aslam.extra.ERROR_MESSAGE"), -1);
                loadListener.onLoaded(new LoadResult(null));
            } else {
                loadListener.onLoaded(new LoadResult(intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH")));
            }
        }
    };

    ItemLoader(Context context, String cacheName) {
        this.context = context;
        this.cacheName = cacheName;
    }

    /**
     * Downloads the item into the cache unless it is there already, and hands its file to the
     * listener.
     */
    void load(AudioItem item, LoadListener listener) {
        this.item = item;
        this.loadListener = listener;
        bind();
    }

    /**
     * Reads the track info of the item's cached file off the main thread and hands it to listener;
     * runs noLocalCopy when the item has no local copy, and readFailed when the read fails.
     */
    void readTrackInfo(AudioItem item, ResultListener listener, Runnable noLocalCopy, Runnable readFailed) {
        this.item = item;
        this.resultListener = listener;
        this.noLocalCopy = noLocalCopy;
        this.readFailed = readFailed;
        bind();
    }

    private void bind() {
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
        boolean loading = null == AudioCacheService.getCache(cacheName);
        service.openCache(cacheName);
        if (!loading) {
            use(service);
            return;
        }
        // The cache file is read in the background: go on once it is loaded, or found missing.
        IntentFilter filter = new IntentFilter("com.el.alfa.aslam.AudioCache.broadcast.LOADED");
        filter.addAction("com.el.alfa.aslam.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (cacheName.equals(intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME"))
                        || "".equals(intent.getStringExtra("com.el.alfa.aslam.extra.FILE"))) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    use(service);
                }
            }
        }, filter);
    }

    private void use(AudioCacheService service) {
        if (null != loadListener) {
            IntentFilter filter = new IntentFilter("com.el.alfa.aslam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.el.alfa.aslam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.el.alfa.aslam.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            if (!service.downloadFile(item.path)) {
                finish();
                loadListener.onStatus(context.getString(R.string.unable_to_download), -3);
                loadListener.onLoaded(new LoadResult(null));
            }
            return;
        }
        final String path = service.isCached(item.path) ? service.getItemPath(item.path) : "";
        context.unbindService(this);
        if (path.length() == 0) {
            noLocalCopy.run();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultListener.onResult(info);
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(readFailed);
                }
            }
        }).start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void finish() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
    }
}
