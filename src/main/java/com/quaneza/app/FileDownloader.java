/*
 * Downloads a file named by an intent on the IntentService worker thread and reports each stage by
 * local broadcast: DOWNLOADING, PROGRESS while fetching, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's own extras. Cancel intents are handled on the main thread in
 * onStartCommand. They stop the running download through the volatile cancelled flags, which the
 * worker and ProgressBroadcaster read. Otherwise they are parked in queuedCancels until
 * onHandleIntent reaches a request with that URI. Request and cancel timestamps decide through
 * isStaleCancel whether a cancel still applies.
 */
package com.quaneza.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads files in the background.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate and used by every broadcast, so all reports stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * These three are written on the worker thread or the main thread and read on the other, hence
     * volatile.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile String sourceUri;
    /**
     * Cancel timestamps of requests that were cancelled while still queued, keyed by FROM_URI.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced for each download. onStartCommand and onDestroy set its flag so that its next
     * progress report sees the cancel.
     */
    ProgressBroadcaster progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A fetch in progress sees this at its next progress report.
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.quaneza.app.FileDownloader.action.CANCEL"))
            {
                // Cancel request
                String fromUriExtra = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                // A missing timestamp reads as 0, which isStaleCancel never treats as stale.
                long extraTimestamp = intent.getLongExtra("com.quaneza.app.extra.TIMESTAMP", 0);
                boolean validTimestamp = !isStaleCancel(extraTimestamp, timestamp);
                // A null URI cancels whatever is running. A matching, non-stale URI cancels the
                // current request. An empty URI fits neither branch and is ignored. Example:
                // running request 200 and cancel 150 is stale, so the cancel is parked for a later
                // request with the same URI.
                if (fromUriExtra == null || (fromUriExtra.length() > 0 && fromUriExtra.equals(sourceUri) && validTimestamp))
                {
                    cancelled = true;
                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }
                    // sourceUri is null if no request has started yet.
                    broadcastCancelled(sourceUri, intent);
                }
                else if (fromUriExtra.length() > 0)
                {
                    // Not the running download: kept for the queued request with this URI.
                    queuedCancels.put(fromUriExtra, extraTimestamp);
                }
            }
        }
        // Every intent, cancel requests included, is still passed on and queued, so the service
        // goes on with the queued requests and stops once the queue is empty; onHandleIntent
        // ignores the cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents arrive here because onStartCommand queues every intent. They need no
        // further work.
        if ("com.quaneza.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }
        // Both fields are set first, so cancels arriving from now on are compared against this
        // request.
        sourceUri = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.quaneza.app.extra.TIMESTAMP", 0);
        // A cancel that arrived while this request was queued follows the same stale rule.
        Long cancelTimestamp = sourceUri != null ? queuedCancels.remove(sourceUri) : null;
        // The cancelled flag is reset for each request, and remove consumes any parked cancel.
        // Example: parked cancel 300 with request 200 gives cancelled. Parked cancel 150 with
        // request 300 is stale and the download proceeds.
        cancelled = cancelTimestamp != null && !isStaleCancel(cancelTimestamp, timestamp);
        String destinationPath = intent.getStringExtra("com.quaneza.app.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.quaneza.app.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.quaneza.app.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.quaneza.app.extra.OVERWRITE", true);
        if (sourceUri != null && destinationPath != null)
        {
            // A request already cancelled skips the fetch entirely.
            File destinationFile = cancelled ? null : startDownload(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the fetch, so a cancel that arrives mid-download ends with CANCELLED
            // rather than DOWNLOADED.
            if (cancelled)
            {
                broadcastCancelled(sourceUri, intent);
            }
            else
            {
                // A null file means startDownload already broadcast ERROR.
                if (destinationFile != null)
                {
                    String path = destinationFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaneza.app.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        Bundle extras = intent.getExtras();
                        if (extras != null)
                        {
                            // Extras are copied first, so the FROM_URI and TO_PATH put below
                            // replace any same-named caller values.
                            broadcastIntent.putExtras(extras);
                        }
                    }
                    broadcastIntent.putExtra("com.quaneza.app.extra.FROM_URI", sourceUri);
                    broadcastIntent.putExtra("com.quaneza.app.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else
        {
            // invalid request
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * True only when both timestamps are set and the cancel is older. Example: (150, 200) is true,
     * (0, 200) is false, and (200, 200) is false, so equal times cancel.
     */
    private static boolean isStaleCancel(long cancelTimestamp, long requestTimestamp)
    {
        return (cancelTimestamp != 0 && requestTimestamp != 0) && cancelTimestamp < requestTimestamp;
    }

    /**
     * Returns the written file, or the existing one when overwrite is off, and null after an
     * IOException. It throws IllegalArgumentException when no filename can be derived.
     */
    private File startDownload(String fromUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        File retValue = null;
        if (fromUri != null && destinationPath != null)
        {
            File destinationFile = new File(destinationPath);
            if (destinationFile.isDirectory())
            {
                // A directory destination gets a name guessed from the URI alone, with no content
                // disposition or MIME type.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destinationFile = new File(destinationFile, filename);
            }

            // The existing file is returned without DOWNLOADING or fetching, yet the caller still
            // broadcasts DOWNLOADED.
            if (!overwrite && destinationFile.exists())
            {
                retValue = destinationFile;
            }
            else
            {

                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio active while the fetch runs.
                WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try
                {
                    if (lock != null)
                    {
                        // Not reference counted, so the single release in finally frees it.
                        lock.setReferenceCounted(false);
                        try
                        {
                            lock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
                            // A failed acquire is only logged. The download continues without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    String path = destinationFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaneza.app.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        Bundle extras = intent.getExtras();
                        if (extras != null)
                        {
                            broadcastIntent.putExtras(extras);
                        }
                    }
                    broadcastIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.quaneza.app.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Assigned before the fetch so that a cancel in onStartCommand can reach this
                    // listener. It gets its own copy of the intent.
                    progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
                    // The listener is passed to FileFetcher, which gets the cancel flag back from
                    // each progress report.
                    FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    retValue = destinationFile;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // The exception message may be null, in which case the ERROR_MESSAGE extra is
                    // null.
                    broadcastError(fromUri, e.getMessage(), intent);
                }
                finally
                {
                    // Checked because acquire may have failed or the lock may be null.
                    if (lock != null && lock.isHeld())
                    {
                        lock.release();
                    }
                }
            }
        }
        return retValue;
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaneza.app.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds the ERROR broadcast from the request's extras plus the URI and message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaneza.app.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                broadcastIntent.putExtras(extras);
            }
        }
        broadcastIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.quaneza.app.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An inner class that uses the service's broadcast manager. Each progress report becomes a
     * PROGRESS broadcast.
     */
    final class ProgressBroadcaster implements FileFetcher.ProgressListener
    {
        ProgressBroadcaster(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Set from the main thread by onStartCommand or onDestroy.
         */
        volatile boolean cancelled;

        @Override
        public final int getBufferSize()
        {
            // The buffer is 5% of the total but at least 2 MiB. Example: 100 MiB gives 5 MiB,
            // while 10 MiB gives 512 KiB and so 2 MiB. An unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long downloadedBytes)
        {
            // Once cancelled, no more PROGRESS broadcasts go out, and true is returned to the
            // fetcher.
            if (!cancelled)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.quaneza.app.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                {
                    Bundle extras = intent.getExtras();
                    if (extras != null)
                    {
                        broadcastIntent.putExtras(extras);
                    }
                }
                broadcastIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.quaneza.app.extra.PROGRESS_BYTES", downloadedBytes);
                broadcastIntent.putExtra("com.quaneza.app.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);

            }

            return cancelled;
        }
    }
}
