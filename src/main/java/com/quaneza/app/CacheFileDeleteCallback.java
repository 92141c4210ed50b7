package com.quaneza.app;

/**
 * Callback for deleting a stored cache file after its map was merged; the result is ignored.
 */
final class CacheFileDeleteCallback implements FileDeleter.DeleteCallback {
    /**
     * Both fields are stored but never read; onDeleted does nothing.
     */
    final AudioCacheService service;
    final String path;

    CacheFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {

    }
}
