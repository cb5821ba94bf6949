/*
 * Each PLAY intent puts the service in the foreground with a notification titled by EXTRA_TITLE.
 * It then replaces any current MediaPlayer with a new one that prepares and starts EXTRA_PATH. The
 * playlist is a static volatile field set by the two static hooks, so every instance shares it. It
 * is read once per start.
 */
package com.el.alfa.aslam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays a local audio file with MediaPlayer as a foreground service; its notification names the
 * item and the playlist that the PlaylistManagers last gave it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.el.alfa.aslam.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.el.alfa.aslam.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.el.alfa.aslam.AudioService.extra.TITLE";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on. Creating an existing channel again
        // leaves it as it is, so this runs on every create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("playback", getString(R.string.playback), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The shared playlist is read once into a local, so a hook call during the build
            // cannot null it between check and use.
            Playlist current = playlist;
            startForeground(R.id.playback_notification, new NotificationCompat.Builder(this, "playback")
                    .setContentTitle(title)
                    .setContentText(null != current ? current.title : "")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build());
            // Releasing the old player first means a second PLAY stops the first sound instead of
            // mixing with it.
            if (null != player) {
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                Toast.makeText(this, getString(R.string.unable_to_play, title), Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }
        // The system does not restart the service after killing it, so playback does not resume on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (null != player) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
