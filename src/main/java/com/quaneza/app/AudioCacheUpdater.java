/*
 * Handles only the SET_DOWNLOADED action. It takes the cache registered under the given file name,
 * or rebuilds it from the app file, and marks the key downloaded and kept with the path's file
 * name. It then writes the whole map back to that file and broadcasts SAVED with all of the
 * request's extras, or ERROR with just the key.
 */
package com.quaneza.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one, and stores that cache.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before going foreground and sends no broadcast.
        if (!"com.quaneza.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        String fileName = intent.getStringExtra("com.quaneza.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quaneza.app.extra.KEY");
        String path = intent.getStringExtra("com.quaneza.app.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (FileInputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A cache never saved starts empty.
                }
            }
            // Only the last path segment is stored, because the map resolves paths against its own
            // directory in getItemPath.
            map.setItemFileName(key, new File(path).getName());
            map.setKept(key, true);
            // Status is set last; of these three setters it is the only one that notifies the
            // map's status listener, and a map built here has none set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            broadcast.setAction("com.quaneza.app.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.quaneza.app.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.quaneza.app.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
