/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string array resources, and saves a playlist to a file, reporting each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action, and
 * loadPlaylist and savePlaylist each put a new Playlist.PlaylistStore in playlistLoader, while
 * expansion puts a Playlist.PlaylistExpander in playlistExpander. Results land in the static
 * currentPlaylist, which a later expand or save reads, so a load, an expand or setCurrentPlaylist
 * must come first or those requests end in an error broadcast. Each step records a PlaylistStatus
 * through setStatus, which also writes it to shared preferences for the static status checks.
 * Cancellation arrives on the main thread through onStartCommand and sets shared volatile state
 * that the worker checks after loading and before and after expanding.
 */
package com.quaneza.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607143131_66894ddd00_PlaylistManager
    extends IntentService {

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) writes or cancels these while
	 * the worker thread reads and replaces them; playlistLoader is replaced on every load and
	 * every save.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by the cancel action; a load tests it after loadPlaylist returns and an expansion
	 * tests it before starting.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN; broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS
	 * so receivers can tell failures apart.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives this service instance and is shared with any caller in the
	 * same process.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1607143131_66894ddd00_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Prefix for the request actions and broadcast actions; extras use the different EXTRA_PREFIX,
	 * so a receiver must match the two separately.
	 */
	private static String actionPrefix =
		"com.quaneza.app.Audioplayer_1607143131_66894ddd00.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.quaneza.app.PlaylistManager.extra.";

	/**
	 * The {@code PlaylistManager} action to load a playlist file. The filename is passed
	 * in {@link #EXTRA_FILENAME extra_filename}.
 	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	/**
	 * The {@code PlaylistManager} action to expand the current playlist from the string
	 * array resources passed as extras.
	 */
	private static final String ACTION_EXPAND = actionPrefix	+ "action.EXPAND";

	/**
	 * The {@code PlaylistManager} action to save the current playlist to the file named in
	 * {@link #EXTRA_FILENAME extra_filename}. Without a filename an error is broadcast.
	 */
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	/**
	 * The {@code PlaylistManager} action to cancel a running load or expansion and stop
	 * the service.
	 */
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	/**
	 * All four are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process see them.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = actionPrefix	+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = actionPrefix	+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = actionPrefix	+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR_ACTION = actionPrefix + "broadcast.ERROR";

	/**
	 * When absent, EXTRA_MAX_AGE_MILLISECS falls back to one day and the four resource id extras
	 * fall back to 0.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audioplayer_1607143131_66894ddd00_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Audioplayer_1607143131_66894ddd00_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a load or expansion that is still running; a load is left alone while saving.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.state == Playlist.PlaylistStore.LoadState.IDLE || playlistLoader
						.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
			playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status.
		if ((playlistExpander != null)
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IDLE || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work in progress; the cancel intent still reaches
	 * onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy repeats the cancellation checks when the service actually stops.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxFileAgeMillis = intent
							.getLongExtra(	EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches loadPlaylist; it ends as ERROR_LOADING
				// with an error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =
							loadPlaylist(filename, maxFileAgeMillis);
					// Checked after the load returns, so a cancel that arrives mid-load is
					// reported even if a playlist was read; an expander left in a cancelled state
					// by an earlier request also makes this load count as cancelled.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(
								EXTRA_FILENAME, filename);
							loadedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null playlist means STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist; this outcome uses the separate not-loaded action rather
						// than the error action.
						Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
						loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Annotate the broadcast with the current service status.
						loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
						loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadErrorIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding always extracts the playlist string resources and
				// expands the current playlist; no need to request playlist
				// id in intent.
				Playlist playlist =  currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each of the four resource ids must name an existing string array, since
					// Resources.getStringArray throws Resources.NotFoundException for an id it
					// cannot find, including the default 0.
					final int playlistSongsResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
					final int playlistDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final int playlistTrackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a filename other than the empty string; a null
					// filename with the flag set still passes here, and savePlaylist then ends in
					// ERROR_SAVING with an error broadcast.
					final boolean isSavePlaylist = !"".equals(filename) && intent
						.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
						false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null){
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand is running; the metadata copied next carries over from
							// the current playlist.
							playlistExpander =
									new Playlist.PlaylistExpander(playlist.id,
											playlist.name);
							if (playlistExpander != null) {
								String[] playlistSongs = r.getStringArray(
										playlistSongsResId);
								String[] playlistTitles = r.getStringArray(
										playlistTitlesResId);
								String[] playlistDescriptions = r.getStringArray(
										playlistDescriptionsResId);
								String[] playlistTrackTypes = r.getStringArray(
										playlistTrackTypesResId);
								playlistExpander.source = playlist.source;
								playlistExpander.summary = playlist.summary;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.language = playlist.language;
								expandedPlaylist = playlistExpander
										.expand(
												playlistSongs,
												playlistTitles,
												playlistDescriptions,
												playlistTrackTypes)
										.build();
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandIntent
									.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSavePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Loads the playlist file. Returns null if the file is missing, unreadable,
	 * older than {@code maxFileAgeMillis} (when that is positive) or if loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel from the main thread can mark its state
		// CANCELLED while load runs.
		playlistLoader =
				new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(
						this,
						filename);
				if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistStore.LoadState.FAILED) {
					// For example, with the default one day (86,400,000 ms) and a file stamped two
					// days earlier, the age is 172,800,000, which exceeds the limit, so the status
					// is STALE and null is returned; a negative age (timestamp after currentTime)
					// is also STALE unless the limit is zero or less.
					long playlistAge = currentTime - playlistLoader.timestamp;
					if (maxFileAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxFileAgeMillis)) {
						playlist = new Playlist(playlistLoader, this);
						// Status becomes FRESH only after the age check; a cancelled load leaves
						// the status at LOADING, and a failed one sets ERROR_LOADING below.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.state == Playlist.PlaylistStore.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// swapping the catches would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING; success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces playlistLoader, and onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader =
					new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// Write the playlist to the file.
				playlistLoader.save(
						this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when there is nothing to save or the file could not be written.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the service status in memory and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written on every change, so the stored status outlives the service and can be read from
		// another context.
		saveStatus(PREF_STATUS, status);
	}

	private static String PREF_PLAYLIST_MANAGER_PREFERENCES =
			"com.quaneza.app.Audioplayer_1607143131_66894ddd00.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private void saveStatus(String preferenceKey, PlaylistStatus value) {
		SharedPreferences preferences = 
				getSharedPreferences(PREF_PLAYLIST_MANAGER_PREFERENCES,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString(preferenceKey, value.name());
				// commit writes synchronously, so the stored status is already updated when
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last stored service status, or {@code UNKNOWN} if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned
		// back into the enum with valueOf.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
				context.getSharedPreferences(
						PREF_PLAYLIST_MANAGER_PREFERENCES,
						Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			s =
					PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status rather than the field, so it reports the last status written even
	 * after the service has stopped.
	 */
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status =
				getStatus(context);
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;		
	}

	static Intent createLoadIntent(Context packageContext,
								   String filename) {
		// An explicit intent for this service; passing it to startService queues the load for
		// onHandleIntent.
		Intent loadIntent =
				new Intent(
						ACTION_LOAD,
						null, packageContext,
						Audioplayer_1607143131_66894ddd00_PlaylistManager.class);
		loadIntent.putExtra(
					EXTRA_FILENAME, filename);
		// A maximum age of zero turns the staleness check off.
		loadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent
				.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				BROADCAST_PLAYLIST_MANAGER_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Annotates the broadcast with the current service status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Static fields initialize in textual order, so actionPrefix is already set when
	 * getActionPrefix runs here; moving this field above actionPrefix would make the prefix the
	 * string null.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static String getActionPrefix() {
		return actionPrefix;
	}

}
