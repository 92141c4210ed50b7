/*
 * Writes the map registered under the requested file name to the app file of that name, running in
 * the foreground meanwhile, and broadcasts SAVED or ERROR locally with the file name. The
 * startForeground helper is shared with the updater, which passes its own notification id.
 */
package com.quaneza.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an in-memory audio cache map to the app file of its name.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Keeps a cache worker in the foreground, on the audio cache's channel, while it runs.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this, NOTIFICATION_ID);
        String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
        // Stays ERROR when no map is registered under the name, or when writing or closing the
        // file fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            // MODE_PRIVATE replaces any existing file. write holds the map's lock, so edits made
            // through its synchronized setters cannot interleave with the items being written.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.quaneza.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quaneza.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
