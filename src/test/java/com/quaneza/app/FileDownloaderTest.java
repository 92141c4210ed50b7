/*
 * Checks FileDownloader against a local HttpServer and records every local broadcast it sends. The
 * server counts requests and sends status 500 on /error, text/html on /page and audio/mpeg on
 * every other path, each with a 3000-byte body filled with the value 7. /slow sends the first 1000
 * bytes and then blocks on cancelSent, so a cancel can arrive while a fetch is still running. Most
 * tests call onHandleIntent directly on the test thread. The cancel test goes through
 * onStartCommand, so the IntentService worker thread runs the fetches while the test thread sends
 * cancels.
 */
package com.quaneza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.quaneza.app.extra.";
    private static final String BROADCAST = "com.quaneza.app.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[3000];
    /**
     * Lets tests prove that a request never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down once /slow has flushed its first 1000 bytes, so the test sends its cancels only
     * while that fetch is in progress.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Holds back the last 2000 bytes of /slow until the test releases them, for at most 10
     * seconds.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private FileDownloader downloader;
    private File destination;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 takes a free ephemeral port, which url reads back; backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/error") ? 500 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    firstHalfSent.countDown();
                    cancelSent.await(10, TimeUnit.SECONDS);
                    out.write(body, 1000, 2000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the stream then closes with only part of the body
                // sent.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"));
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The destination sits in the app cache directory, which a test later expects to stay
        // empty after failures.
        destination = new File(app.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url(path));
        intent.putExtra(EXTRA + "TO_PATH", destination.getPath());
        // The value 200 lies between the cancel timestamps used below: a cancel at 100 is older
        // than the request and is ignored, while one at 300 is newer and applies.
        intent.putExtra(EXTRA + "TIMESTAMP", 200L);
        // Responses of this type are refused.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private Intent cancel(String path, long timestamp) {
        Intent intent = new Intent("com.quaneza.app.FileDownloader.action.CANCEL");
        intent.putExtra(EXTRA + "FROM_URI", url(path));
        intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
        return intent;
    }

    private List<String> actions() {
        // Delivers pending local broadcasts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadWritesServedBytesAndBroadcastsProgress() throws Exception {
        Intent request = request("/audio.mp3");
        request.putExtra(EXTRA + "AUTOPLAY", true);
        // Runs on the test thread, so all three broadcasts are posted by the time it returns.
        downloader.onHandleIntent(request);

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(body, Files.readAllBytes(destination.toPath()));
        Intent progress = broadcasts.get(1);
        // The single PROGRESS broadcast covers the whole 3000-byte body, in both the progress and
        // the total.
        assertEquals(3000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // DOWNLOADED carries the absolute destination path and passes the AUTOPLAY extra through.
        assertEquals(destination.getAbsolutePath(), last().getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(last().getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void existingFileWithoutOverwriteIsDownloadedWithoutRequest() throws Exception {
        Files.write(destination.toPath(), new byte[]{1});
        Intent request = request("/audio.mp3");
        // With OVERWRITE false an existing destination counts as done: only DOWNLOADED is sent,
        // the server gets no request and the one-byte file is left as it is.
        request.putExtra(EXTRA + "OVERWRITE", false);
        downloader.onHandleIntent(request);

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals(0, requests.get());
        assertEquals(1, destination.length());
    }

    @Test
    public void serverErrorAndRefusedTypeBroadcastErrorAndLeaveNoFile() {
        downloader.onHandleIntent(request("/error"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        // For a non-2xx answer the error message includes the status code.
        assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("500"));

        downloader.onHandleIntent(request("/page"));
        // For a refused type the message names the type, and neither failure leaves the
        // destination or any other file in the directory.
        assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(destination.exists());
        assertEquals(0, destination.getParentFile().listFiles().length);
    }

    @Test
    public void cancelStopsRunningFetchButOlderCancelIsIgnored() throws Exception {
        // Going through onStartCommand makes the IntentService worker run the request, which keeps
        // the test thread free while the fetch blocks.
        downloader.onStartCommand(request("/slow"), 0, 1);
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        // A cancel for the same URI with timestamp 100, older than the request's 200, is ignored.
        downloader.onStartCommand(cancel("/slow", 100L), 0, 2);
        assertFalse(actions().contains("CANCELLED"));

        // Timestamp 300 is newer than 200, so this cancel applies to the running /slow fetch; the
        // next request has a different URI and still downloads.
        downloader.onStartCommand(cancel("/slow", 300L), 0, 3);
        downloader.onStartCommand(request("/audio.mp3"), 0, 4);
        // The service stays up for the request queued behind the cancelled one, which then runs.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        cancelSent.countDown();
        // Polls up to 100 times at 100 ms, about ten seconds, until the last stopSelf carries
        // start id 4, the id of the final request.
        for (int i = 0; i < 100 && shadowOf(downloader).getStopSelfId() != 4; i++) {
            Thread.sleep(100);
        }
        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        // The cancelled fetch reports CANCELLED and never DOWNLOADED; the only DOWNLOADED belongs
        // to /audio.mp3, which sends the last broadcast.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions.subList(actions.size() - 3, actions.size()));
        assertEquals(actions.indexOf("DOWNLOADED"), actions.lastIndexOf("DOWNLOADED"));
        assertEquals(url("/audio.mp3"), last().getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cancelOfQueuedRequestSkipsItAndIsNotHandledAsARequest() {
        Intent cancel = cancel("/audio.mp3", 300L);
        // onStartCommand records the cancel before the matching request is handled.
        downloader.onStartCommand(cancel, 0, 1);
        // The request for the cancelled URI is skipped with CANCELLED, and the server gets no
        // request.
        downloader.onHandleIntent(request("/audio.mp3"));
        // Handling the cancel intent itself sends nothing more.
        downloader.onHandleIntent(cancel);

        assertEquals(Arrays.asList("CANCELLED"), actions());
        assertEquals(0, requests.get());
    }

    @Test
    public void requestWithoutDestinationBroadcastsInvalidParameters() {
        Intent request = request("/audio.mp3");
        request.removeExtra(EXTRA + "TO_PATH");
        // Without TO_PATH the request fails validation before any connection is made.
        downloader.onHandleIntent(request);

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("Invalid download parameters", last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, requests.get());
    }
}
