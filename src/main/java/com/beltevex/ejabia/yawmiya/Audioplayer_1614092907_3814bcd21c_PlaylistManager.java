/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an app-local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and its helpers given only a Context. The loaded or expanded playlist lives in a
 * static field, and expand and save both work on it, so a load or setCurrentPlaylist must come
 * first. Cancel intents act in onStartCommand, before queuing. They set a flag and mark the
 * in-flight store or builder, and onHandleIntent checks these after loading or building.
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

public class Audioplayer_1614092907_3814bcd21c_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it exists before any intent is handled. Every result goes through it and
     * stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. Expand reads it as its base and replaces
     * it, and save writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so that onStartCommand and onDestroy can mark the running load or save as
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Compared with equals in both onStartCommand and onHandleIntent; an unknown action is queued
     * and then ignored.
     */
    private static final String ACTION_LOAD = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.beltevex.ejabia.yawmiya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every ACTION_ and BROADCAST_ string below starts with this value, so a receiver can match
     * any of them by prefix.
     */
    public static String getActionPrefix()  {
        return "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.";
    }
    private static final String BROADCAST_PLAYLIST_LOADED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager.broadcast.ERROR";

    /**
     * commit() in putStatus writes synchronously, so once this returns, readStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    // The status is persisted so that other components can query it
    private void putStatus(String key, PlaylistStatus value) {
        // The file name and the "STATUS" key must match those used in readStatus.
        SharedPreferences settings = getSharedPreferences("com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when the key has never been written; otherwise it maps the stored name back
     * to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.beltevex.ejabia.yawmiya.Audioplayer_1614092907_3814bcd21c.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            rv = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so it
     * works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * The status name tells the receiver which step failed. The filename and playlist id extras
     * are only present when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent arg = new Intent();
        arg.setAction(BROADCAST_ERROR);
        arg.addCategory(Intent.CATEGORY_DEFAULT);
        arg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) arg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) arg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(arg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent arg = new Intent();
        arg.setAction(BROADCAST_PLAYLIST_SAVED);
        arg.addCategory(Intent.CATEGORY_DEFAULT);
        arg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(arg);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1614092907_3814bcd21c_PlaylistManager() {
        super("Audioplayer_1614092907_3814bcd21c_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the store loaded without being cancelled or failing and its
     * timestamp is within maxAge; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. Example: maxAge 86,400,000 and a timestamp two days old give lapse
     * 172,800,000, which exceeds maxAge, so the result is STALE. A negative lapse (timestamp in
     * the future) is also STALE, and a maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist rv = null;

        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                final long time = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!(fileStore.isCancelled() || fileStore.isFailed())) {
                    long lapse = time - fileStore.timestamp;
                    if (maxAge > 0 && (lapse < 0 || lapse > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        rv = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets the current playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(rv);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rv;
    }

    /**
     * A null playlist or a null or empty filename skips the store and goes straight to
     * ERROR_SAVING with an error broadcast, the same path an IOException takes.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean rv = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                rv = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!rv) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614092907_3814bcd21c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store whose status is SAVING is left alone, so a save in progress is not cut short
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
            fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day, 1000*60*60*24 = 86,400,000 ms;
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day default
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The load counts as alive only if there was no cancel intent and neither the
                    // store nor the builder reports itself cancelled.
                    boolean stillAlive = !(cancelled);
                    stillAlive = stillAlive && (fileStore == null || !fileStore.isCancelled());
                    stillAlive = stillAlive && (expander == null || !expander.isCancelled());
                    if (stillAlive) {

                        if (playlist != null) {
                            Intent arg = new Intent();
                            arg.setAction(BROADCAST_PLAYLIST_LOADED);
                            arg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist on
                            // this broadcast already get the new playlist.
                            setCurrentPlaylist(playlist);
                            arg.putExtra(EXTRA_FILENAME, filename);
                            arg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(arg);
                        } else {
                            Intent arg = new Intent();
                            arg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            arg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here (STALE, NOT_FOUND, ERROR_LOADING and so on)
                            // tells receivers why no playlist was returned.
                            arg.putExtra(EXTRA_STATUS, status.name());
                            arg.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(arg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A load intent without a filename never touches the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist curPlaylist = getCurrentPlaylist();
                if (curPlaylist != null) {
                    final String playlistId = curPlaylist.id;
                    // Each id defaults to 0 if the extra is missing, so callers must supply all
                    // four array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs the flag and a filename that is not empty. A null filename
                    // still passes this test and then ends in savePlaylist's ERROR_SAVING path.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    } else if (curPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's tracks, and the
                                // four resource arrays are then passed to addTracks.
                                expander.files = curPlaylist.files;
                                expander.titles = curPlaylist.titles;
                                expander.descriptions = curPlaylist.descriptions;
                                expander.trackTypes = curPlaylist.trackTypes;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: set the status, notify AudioService, replace the shared playlist,
                        // broadcast, then optionally save. The save's SAVED or ERROR_SAVING status
                        // then replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent arg = new Intent();
                        arg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        arg.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        arg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(arg);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expand has nothing to work on until a load or setCurrentPlaylist has stored
                    // a playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
