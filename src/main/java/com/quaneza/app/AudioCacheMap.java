package com.quaneza.app;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by audio URI, holding at most a given number of items; past that the least
 * recently used item and its file are dropped. Safe to use from several threads.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onItemDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A map that keeps nothing: every change to it is dropped.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheService.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                return true;
            }
        };
    }

    private void deleteFile(final String uri, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onItemDeleted(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * @return the item of the URI, created when it is missing; a throwaway one for EMPTY
     */
    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            if (capacity > 0) {
                items.put(uri, item);
            }
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        CacheService.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            edit(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        edit(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = edit(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setKept(String uri, boolean kept) {
        edit(uri).kept = kept;
    }

    /**
     * @return true when the URI's file is kept in the cache
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.kept;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return the item of the URI, or an empty item when the URI is unknown
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return a local file name for the URI: a digest of the whole URI, which keeps names
     * distinct, with the extension of the URL's file
     */
    public String createItemFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        try {
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                digest.append(String.format("%02x", b));
            }
            return digest + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setItemFileName(String uri, String fileName) {
        edit(uri).fileName = fileName;
    }

    /**
     * @return the local file name of the URI, or "" when there is none
     */
    public synchronized String getItemFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * @return the local path of the URI's file, or "" when it has no file name
     */
    public synchronized String getItemPath(String uri) {
        return getPath(getItem(uri));
    }

    private String getPath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * @return the folder of the cached audio files on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quaneza.app/cache/audio").getPath();
    }

    /**
     * Puts the other map's items in this one, replacing the items of the same URIs.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first, as the saver and updater store them.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.kept);
        }
        out.flush();
    }

    /**
     * Reads items written by {@link #write(OutputStream)} into this map.
     * @throws IOException when the stream is not such a map
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = edit(uri);
            item.fileName = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.kept = in.readBoolean();
        }
    }
}
