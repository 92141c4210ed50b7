package com.quaneza.app;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheService {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    /**
     * Sets the listener that hears of every item status change, or clears it with null.
     */
    void setStatusListener(StatusListener listener);

    boolean download(String fileName);

    boolean downloadFile(String fileName, boolean overwrite, boolean autoplay, PendingIntent onSuccess);

    boolean deleteItem(String fileName);

    String getAudioCacheDir();

    CacheItem getItem(String fileName);

    boolean isItemDownloaded(String fileName);

    boolean isCached(String fileName);

    void markItemKept(String fileName, boolean isKept);

    void setItemProgress(String fileName, int progress);

    void setItemState(String fileName, CacheItem.Status state);

    void setItemStateWithProgress(String fileName, int progress, CacheItem.Status state);

    String getItemPath(String fileName);

    String getItemFileName(String fileName);
}
