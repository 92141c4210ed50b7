/*
 * Handles one load request at a time on the service's worker thread. It opens the named app file
 * and reads it into a new map sized by AudioCacheService's default. It then registers that map
 * under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR locally, echoing the file
 * name and the merge-and-delete flag.
 */
package com.quaneza.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from the app file of its name and keeps it in memory.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
        String result;
        try (FileInputStream in = openFileInput(fileName)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            // Registration comes only after a full read, so a file that fails partway leaves any
            // map already registered under this name unchanged.
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quaneza.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quaneza.app.extra.FILENAME", fileName);
        broadcast.putExtra("com.quaneza.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quaneza.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
