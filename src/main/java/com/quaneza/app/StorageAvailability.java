package com.quaneza.app;

import android.os.Environment;

final class StorageAvailability {

    private StorageAvailability() {
    }

    /**
     * @return true when external storage is mounted for reading and writing
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
