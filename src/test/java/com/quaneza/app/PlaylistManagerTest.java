/*
 * Tests the playlist manager service by calling onHandleIntent directly and reading the last local
 * broadcast it sends, reduced to the action's last part plus any STATUS extra. Expansion builds
 * tracks from four resource string arrays onto the current playlist, makes the result current for
 * both the manager and AudioService, and saves it when asked to. Loading reads a saved file back.
 * A stale, missing or short file is reported as PLAYLIST_NOT_LOADED with a status, and a CANCEL
 * sent beforehand turns a load into CANCELLED_LOADING. The manager's status is kept in shared
 * preferences, which the static status queries read.
 */
package com.quaneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The manager supplies the prefix; actions are PREFIX + "action." + name and broadcasts are
     * PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audioplayer_1607143131_66894ddd00_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.quaneza.app.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audioplayer_1607143131_66894ddd00_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audioplayer_1607143131_66894ddd00_PlaylistManager.class).create().get();
        // The current playlist and AudioService.playlist are static and outlive a test, so both
        // are cleared first.
        Audioplayer_1607143131_66894ddd00_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /** @return the broadcast action's last part, and its status extra where it has one */
    private String handle(Intent intent) {
        // Cleared on each call, so the result and broadcasts.get(0) refer only to this intent.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the outcome; earlier ones, such as PLAYLIST_EXPANDED before
        // PLAYLIST_SAVED, stay readable in broadcasts.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return last.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : "");
    }

    private Intent expandIntent(String filename) {
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        // Four parallel arrays supply each track's URI, title, description and track type.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1607143131_66894ddd00_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1607143131_66894ddd00_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1607143131_66894ddd00_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1607143131_66894ddd00_track_types);
        expand.putExtra(EXTRA + "FILENAME", filename);
        // Asks the manager to save after expanding, so a successful run ends with PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private void expandAndSave(String filename) {
        // Expansion works on a current playlist, so one with id "pl1" and language "en" is
        // installed first.
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander("pl1", "Player");
        start.language = "en";
        Audioplayer_1607143131_66894ddd00_PlaylistManager.setCurrentPlaylist(start.build());
        assertEquals("PLAYLIST_SAVED", handle(expandIntent(filename)));
    }

    @Test
    public void expandBuildsTracksMakesThemCurrentAndSaves() {
        expandAndSave("playlist.dat");

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1607143131_66894ddd00_PlaylistManager.getCurrentPlaylist();
        // The same object is installed as AudioService.playlist.
        assertSame(current, AudioService.playlist);
        assertEquals(2, current.tracks.size());
        assertEquals("https://www.example.com/audio/track2.mp3", current.tracks.get(1).uri);
        assertEquals("Track two", current.tracks.get(1).title);
        // The two tracks come from the arrays, and the starting playlist's language carries over.
        assertEquals("en", current.language);
        assertTrue(app.getFileStreamPath("playlist.dat").exists());
        // The status stored after a successful save.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1607143131_66894ddd00_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReadsSavedFileAndReportsStaleOrMissingFiles() throws Exception {
        expandAndSave("playlist.dat");
        // Cleared so that the load below can only come from the file.
        Audioplayer_1607143131_66894ddd00_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;

        // createLoadIntent builds a LOAD intent for the given file name.
        Intent load = Audioplayer_1607143131_66894ddd00_PlaylistManager.createLoadIntent(app, "playlist.dat");
        assertEquals("PLAYLIST_LOADED", handle(load));
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1607143131_66894ddd00_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Track one", loaded.tracks.get(0).title);
        assertEquals("The second track", loaded.tracks.get(1).description);
        assertEquals("audio", loaded.tracks.get(1).trackType);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age set next, so the load
        // reports STALE instead of loading.
        Thread.sleep(5);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
                handle(Audioplayer_1607143131_66894ddd00_PlaylistManager.createLoadIntent(app, "missing.dat")));

        // A file cut short fails to load and is reported as ERROR_LOADING, so isBusy is false.
        app.openFileOutput("short.dat", 0).close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING",
                handle(Audioplayer_1607143131_66894ddd00_PlaylistManager.createLoadIntent(app, "short.dat")));
        assertFalse(Audioplayer_1607143131_66894ddd00_PlaylistManager.isBusy(app));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        Intent save = new Intent(PREFIX + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "playlist.dat");
        // With no current playlist, saving fails with ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", handle(save));

        Audioplayer_1607143131_66894ddd00_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl1", "Player").build());
        save.removeExtra(EXTRA + "FILENAME");
        // A playlist without a file name fails the same way, and no file is written.
        assertEquals("ERROR ERROR_SAVING", handle(save));
        assertFalse(app.getFileStreamPath("playlist.dat").exists());
    }

    @Test
    public void cancelDuringLoadReportsCancelled() {
        expandAndSave("playlist.dat");
        // The CANCEL passes through onStartCommand before the load is handled, so the load stops
        // with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent load = Audioplayer_1607143131_66894ddd00_PlaylistManager.createLoadIntent(app, "playlist.dat");
        assertEquals("ERROR CANCELLED_LOADING", handle(load));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1607143131_66894ddd00_PlaylistManager.getStatus(app));
        // An expansion with no current playlist stores EXPANDING first, then ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", handle(expandIntent("playlist.dat")));
        assertFalse(Audioplayer_1607143131_66894ddd00_PlaylistManager.isBusy(app));

        // Writes EXPANDING directly into the manager's preferences under STATUS; commit makes it
        // visible at once to the static queries.
        app.getSharedPreferences("com.quaneza.app.Audioplayer_1607143131_66894ddd00.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1607143131_66894ddd00_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1607143131_66894ddd00_PlaylistManager.isBusy(app));
        // A stored EXPANDING counts as busy and as saving, as well as expanding.
        assertTrue(Audioplayer_1607143131_66894ddd00_PlaylistManager.isSaving(app));
    }
}
