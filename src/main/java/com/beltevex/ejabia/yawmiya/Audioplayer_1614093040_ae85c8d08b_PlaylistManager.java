/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each step records
 * its progress in the status field and in private shared preferences, so the static is/readStatus
 * helpers can report it to other components. The static currentPlaylist holds the shared result:
 * loads and expansions set it, while saves and expansions read it. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. A CANCEL intent is caught in
 * onStartCommand before it is queued, and it flags the running store and builder.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614093040_ae85c8d08b_PlaylistManager extends IntentService {
    /**
     * Names the shared preferences file that holds the status, and starts every action and
     * broadcast name defined here.
     */
    private static final String ACTION_PREFIX = "com.beltevex.ejabia.yawmiya.Audioplayer_1614093040_ae85c8d08b.PlaylistManager";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.beltevex.ejabia.yawmiya.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Default maximum age of one day, used when a load intent lacks the max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives the service instance and is shared with callers of the getter; it
     * stays null until a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the store and builder of the running step so a cancel can reach them from the main
     * thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean isCancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit intent for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audioplayer_1614093040_ae85c8d08b_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Audioplayer_1614093040_ae85c8d08b_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the staleness check

        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet.
     * A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the prefix with a trailing dot, which matches the start of every action and
     * broadcast name defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + '.';
    }

    public Audioplayer_1614093040_ae85c8d08b_PlaylistManager() {
        super("Audioplayer_1614093040_ae85c8d08b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it reaches the worker queue, so a
        // cancel takes effect while an earlier intent is still being handled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            isCancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is left running; in any other state a store still loading or
        // saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the max-age extra the one-day default applies; createLoadIntent sets 0
                // to turn the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist read before the cancel is neither broadcast nor made current.
                    if (isCancelled ||
                        ((store != null) && store.isCancelled()) ||
                        ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist without cancellation reports the status loadPlaylist
                        // left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store failed.
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist left by the last load or expansion; with none,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist base = getCurrentPlaylist();
                if (base != null) {
                    String id = base.id;

                    // A missing resource id extra defaults to 0, which getStringArray rejects by
                    // throwing Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the save flag is set and the filename is not empty;
                    // savePlaylist also rejects a null one.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;

                    // A cancel that arrived before building starts ends here without reading the
                    // resources.
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are added.
                            builder = new Playlist.PlaylistBuilder(base.id, base.title);

                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // start from the tracks of the current playlist
                                builder.files = base.files;
                                builder.descriptions = base.descriptions;
                                builder.titles = base.titles;
                                builder.trackTypes = base.trackTypes;

                                expanded = builder.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancelled builder discards any result, and the method returns before the
                    // expanded and save steps.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    // Status becomes EXPANDED and the audio service is told before the broadcast,
                    // which also makes the expanded playlist current; only then does the optional
                    // save run, moving status to SAVING and then SAVED or ERROR_SAVING.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        broadcastPlaylistExpanded(expanded);

                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for an empty, cancelled, stale, missing or unreadable file. A playlist is
     * returned only with status FRESH. Example with maxAge 86400000: a file modified 25 hours ago
     * has an age of 90000000, which is greater, so it is STALE. A timestamp in the future gives
     * a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Stored in the field so a cancel on the main thread can mark it while load runs.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancelled or failed store leaves the status at LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    /* Do Nothing */
                } else {
                    long age = now - store.timestamp;

                    // A maxAge of 0 or less skips the check; an age exactly equal to maxAge still
                    // counts as fresh.
                    if (maxAge > 0) {
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = store.read(this);
                    // FRESH is recorded before the audio service hears of the playlist; the caller
                    // broadcasts it and makes it current afterwards.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors, which get
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent bintent = new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
            setCurrentPlaylist(playlist);
            bintent.putExtra(EXTRA_FILENAME, filename);
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bintent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent bintent = new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bintent);
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A new store wrapping the playlist replaces the field, so a cancel arriving now
            // reaches this save.
            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error broadcast below, which every other path
                    // reaches, including an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        bintent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bintent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is read from the field at send time, so callers set the status before
        // broadcasting.
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bintent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the preference copy is what the static helpers read.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }
}
