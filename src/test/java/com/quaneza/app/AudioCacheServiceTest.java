/*
 * Drives AudioCacheService through its intents and its bound interface under Robolectric, and
 * records every local broadcast it sends as an "ACTION STATUS" string. The service does no
 * fetching, saving or loading on its own here. Each step queues a start of FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and the test pulls that start intent
 * from the shadow application and runs the worker's onHandleIntent itself on the test thread.
 * Idling the main looper after each step delivers the broadcasts, and the service reacts to them
 * before the next assertion. The last test checks AudioCacheMap's least-recently-used eviction on
 * its own.
 */
package com.quaneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes shared by extras and broadcast actions; the receiver strips BROADCAST so only the
     * action's last part is kept.
     */
    private static final String EXTRA = "com.quaneza.app.extra.";
    private static final String BROADCAST = "com.quaneza.app.AudioCache.broadcast.";
    private static final String URI = "https://www.example.com/audio/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as its action's last part, followed by a space and the STATUS extra when
     * there is one, for example "STATUS_CHANGE QUEUED".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Kept so tests can read extras such as FILE and ERROR_MESSAGE from the most recent broadcast.
     */
    private Intent lastBroadcast;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Reports external storage as mounted for the whole test, the state
        // StorageAvailability.isAvailable checks for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs every AsyncTask inline on the thread that starts it, so work handed to an AsyncTask
        // has finished when the starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Intents carrying categories only match a filter that lists them all, so broadcasts sent
        // with CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastBroadcast = intent;
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Created but never started; each test feeds intents through onStartCommand itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: a service left running would hear the next one.
        service.onDestroy();
    }

    private void start(String action, String extra, String value) {
        // Every call passes flags 0 and start id 1, and the idle afterwards delivers whatever
        // broadcasts the command posted.
        service.onStartCommand(new Intent("com.quaneza.app.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
        idle();
    }

    private static void idle() {
        // LocalBroadcastManager hands asynchronous sends to a main-looper handler, so nothing
        // reaches the receiver until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return the next intent that started a service of the given class, skipping others */
    private Intent started(Class<?> serviceClass) {
        // Precondition: a start of the wanted class must already be queued, because any
        // non-matching starts ahead of it are consumed and lost to later calls.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** Runs the downloader that a DOWNLOAD started, on a file already fetched to its TO_PATH. */
    private String runDownloader() throws Exception {
        return runDownloader(true);
    }

    private String runDownloader(boolean fetched) throws Exception {
        Intent fetch = started(FileDownloader.class);
        // The destination the service chose; the first test checks that it lies in the audio cache
        // directory.
        String path = fetch.getStringExtra(EXTRA + "TO_PATH");
        if (fetched) {
            // Three bytes are written at the destination before the downloader runs; with fetched
            // false the path is left untouched.
            Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        }
        // Calls onHandleIntent directly on the test thread instead of through the IntentService
        // worker, so the download has finished and its broadcasts are queued when the call
        // returns; idle then hands them to the service.
        Robolectric.buildService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
        idle();
        return path;
    }

    private void runSaver() {
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
    }

    private void runLoader() {
        Intent load = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
    }

    @Test
    public void downloadQueuesFetchesAndThenAnswersAlreadyInCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.quaneza.app.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", URI).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        // There is no idle yet: the item is already QUEUED synchronously inside onStartCommand.
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(URI).status);

        String path = runDownloader();
        assertEquals(service.getAudioCacheDir(), new File(path).getParent());
        assertTrue(service.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
        // The AUTOPLAY_INTENT pending intent was fired, and it is the first broadcast intent the
        // application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Repeating DOWNLOAD for a cached URI answers with READY and ALREADY_IN_CACHE, after the
        // first run's QUEUED and DOWNLOADED status changes and its DOWNLOADED broadcast.
        start("DOWNLOAD", "FROM_URI", URI);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED",
                "STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts);
        // After the repeated request, foreground is still stopped and no notification is left
        // showing.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void failedDownloadBroadcastsItsMessageForItsItem() throws Exception {
        // Nothing listens on port 1, so the fetch fails.
        String uri = "http://127.0.0.1:1/track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // Passing false leaves the destination empty, so the failed fetch decides the outcome.
        runDownloader(false);

        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertEquals(BROADCAST + "ERROR", lastBroadcast.getAction());
        // The error broadcast names the failed item by its URI in the FILE extra and carries a
        // non-empty message.
        assertEquals(uri, lastBroadcast.getStringExtra(EXTRA + "FILE"));
        assertTrue(lastBroadcast.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        start("DOWNLOAD", "FROM_URI", URI);
        String path = runDownloader();
        // Clears the download's broadcasts so that only the delete's broadcasts are compared.
        broadcasts.clear();

        start("DELETE", "FROM_URI", URI);
        // DELETE removes the file from disk as well as the item from the cache, passing through
        // READY before DELETED.
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URI));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), broadcasts);
    }

    @Test
    public void savedCacheLoadsBackFromItsFile() throws Exception {
        // No cache.dat exists yet, so the loader this starts fails and sends the single ERROR.
        service.openCache("cache.dat", false);
        runLoader();
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // The item is marked kept and set to DOWNLOADED with progress 50; of these two calls only
        // the status change is broadcast.
        service.markItemKept(URI, true);
        service.setItemStateWithProgress(URI, 50, CacheItem.Status.DOWNLOADED);

        start("SAVE_CACHE", "FILENAME", "");
        // The saver writes the current cache to cache.dat, which the LOAD_CACHE below reads back,
        // giving SAVED and then LOADED.
        runSaver();
        start("LOAD_CACHE", "FILENAME", "cache.dat");
        runLoader();
        assertEquals(Arrays.asList("ERROR", "STATUS_CHANGE DOWNLOADED", "SAVED", "LOADED"), broadcasts);

        // A loaded cache that is not the current one does not block the next load of its name.
        Files.copy(app.getFileStreamPath("cache.dat").toPath(), app.getFileStreamPath("mine.dat").toPath());
        start("LOAD_CACHE", "FILENAME", "mine.dat");
        runLoader();
        start("LOAD_CACHE", "FILENAME", "mine.dat");
        // The second load of mine.dat still queues a loader carrying that file name.
        assertEquals("mine.dat", started(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));

        service.onDestroy();
        // Puts null under cache.dat in the static map registry, so whatever the restarted service
        // holds can only come from reading the file.
        AudioCacheService.putCacheMap("cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Stored in the field so that tearDown destroys the restarted service.
        service = restarted;
        restarted.openCache("cache.dat", false);
        assertFalse(restarted.isCached(URI));
        // Opening alone leaves the cache empty; running the loader it started fills it and
        // restores progress 50 and DOWNLOADED.
        runLoader();
        assertTrue(restarted.isCached(URI));
        assertEquals(50, restarted.getItem(URI).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getItem(URI).status);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        // The download is queued while first.dat is the open cache.
        service.openCache("first.dat", false);
        start("DOWNLOAD", "FROM_URI", URI);
        // The open cache changes before the download completes.
        service.openCache("second.dat", false);
        String path = runDownloader();
        // The finished item belongs to first.dat rather than the open cache, so the service starts
        // AudioCacheUpdater to record it there.
        Intent update = started(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        // The open second.dat cache stays without the item, although the DOWNLOADED broadcast
        // still went out.
        assertFalse(service.isCached(URI));
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        // A map with capacity 10 and no deletion listener, used only to read what the updater
        // wrote into first.dat.
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (FileInputStream in = app.openFileInput("first.dat")) {
            first.read(in);
        }
        assertTrue(first.isCached(URI));
        assertEquals(path, first.getItemPath(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(URI).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndChangesItemsAndHearsStatus() {
        // Binding returns a LocalBinder whose service is this instance seen as a CacheService.
        CacheService client = ((LocalBinder<CacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        // The listener hears the item's file name and new status for each status change.
        client.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));

        assertFalse(client.isItemDownloaded(URI));
        assertEquals("", client.getItemPath(URI));
        // download returns true and puts the item in QUEUED, the first status heard; from then on
        // its path is its .mp3 file name under the cache directory.
        assertTrue(client.download(URI));
        assertTrue(client.getItemPath(URI).endsWith("/" + client.getItemFileName(URI)));
        assertTrue(client.getItemFileName(URI).endsWith(".mp3"));
        client.markItemKept(URI, true);
        assertTrue(client.isCached(URI));
        client.setItemStateWithProgress(URI, 40, CacheItem.Status.DOWNLOADING);
        // setItemProgress and markItemKept produce no status callback, and setItemState keeps the
        // progress, so the item ends with progress 60 in ERROR after three callbacks.
        client.setItemProgress(URI, 60);
        client.setItemState(URI, CacheItem.Status.ERROR);
        assertEquals(60, client.getItem(URI).progress);
        assertEquals(CacheItem.Status.ERROR, client.getItem(URI).status);
        assertEquals(Arrays.asList(URI + " QUEUED", URI + " DOWNLOADING", URI + " ERROR"), heard);
    }

    @Test
    public void passingCapacityEvictsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed item's URI and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        // The directory must exist before the item files can be written into it.
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[]{"a", "b"}) {
            map.setItemFileName(uri, map.createItemFileName(uri));
            Files.write(new File(map.getItemPath(uri)).toPath(), new byte[]{1});
        }
        String pathOfB = map.getItemPath("b");
        // Reading "a" makes it the most recently used item, which leaves "b" as the eldest.
        map.getItem("a");
        // A third item goes over the capacity of 2, so "b" is evicted and its file deleted, which
        // is reported as "b true".
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Lets any pending main-looper work run before the results are checked.
        idle();

        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(map.hasItem("b"));
        assertFalse(new File(pathOfB).exists());
        assertTrue(map.hasItem("a"));
        assertTrue(map.hasItem("c"));
    }
}
