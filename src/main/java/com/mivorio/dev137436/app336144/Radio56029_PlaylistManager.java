/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes it to an app-private file. Each step records a
 * PlaylistStatus in SharedPreferences, which the static getStatus helpers read back, and reports
 * its outcome by local broadcast. The playlist lives in a static field, so EXPAND and SAVE work on
 * whatever an earlier LOAD or EXPAND stored there. CANCEL is acted on in onStartCommand on the
 * main thread, so it reaches the loader or expander of an intent still being handled.
 */
package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56029_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.mivorio.dev137436.app336144.Radio56029.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Read with a one-day default when absent. A value of zero or less turns off the age check in
     * loadPlaylist, and createLoadIntent always sends 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app336144.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * The four resource-id extras name the string arrays used by EXPAND. Each reads as 0 when the
     * intent lacks it.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app336144.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app336144.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app336144.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app336144.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app336144.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string. A missing name still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app336144.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app336144.Radio56029.PlaylistManager.broadcast.";
    /**
     * BROADCAST_ERROR reports cancellations and most failures. A load that finishes without a
     * playlist uses BROADCAST_PLAYLIST_NOT_LOADED instead, with EXTRA_STATUS telling why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Private preferences file whose PREFERENCE_STATUS key holds the name of the PlaylistStatus
     * constant last passed to setStatus, so the state can be read outside the service and after it
     * stops.
     */
    public static final String SHARED_PREFERENCES = "com.mivorio.dev137436.app336144.Radio56029.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";

    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app336144.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID= "com.mivorio.dev137436.app336144.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
     * broadcast send its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of a LOAD intent and is replaced by the saver in savePlaylist, so
     * cancellation and onDestroy act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current or last EXPAND, kept so CANCEL and onDestroy can stop it.
     */
    private volatile Playlist.Builder expander;


    private static Playlist currentPlaylist; // The current playlist; static so it persists across IntentService runs

    //------------------------------------------------------------------------------------------
    public Radio56029_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Radio56029_PlaylistManager");
    }

    // Create & return a PlaylistManager intent that loads the given playlist file
    static Intent createLoadIntent(Context context, String filenameOrUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio56029_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one by one on the worker thread. A null intent or an unknown action
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
                // A caller that omits the extra gets the one-day limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist newPlaylist;

                // A null or empty name ends with ERROR_LOADING. For the empty string the error
                // broadcast still carries EXTRA_FILENAME; for null it does not.
                if ( (filenameOrUrl == null) || ( "".equals(filenameOrUrl) ) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameOrUrl, null);
                    return;
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // returns null unless it set FRESH (a cancelled load also returns null).
                    newPlaylist = loadPlaylist(filenameOrUrl, maxAgeMillis);
                }

                // If the service was interrupted, then don't broadcast a message that a playlist is loaded;
                // broadcast a message that the operation was cancelled instead
                if  ( this.cancelled ||
                      ( (this.loader != null) && (this.loader.isCancelled()) ) ||
                      ( (this.expander != null) && (this.expander.isCancelled()) )
                    ) {
                    // Broadcast that loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Any playlist returned by loadPlaylist is dropped here, and the current
                    // playlist stays unchanged.
                    broadcastError(filenameOrUrl, null);
                } else if (newPlaylist != null) {
                    // Set current playlist and broadcast that playlist was loaded
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new one.
                    setCurrentPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId );
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // telling the receiver why nothing loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else  if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist. Without an earlier load it falls to
                // ERROR_EXPANDING with no playlist id.
                final Playlist incomingPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String incomingPlaylistId = null;

                if (incomingPlaylist != null) {
                    // Load intent extras that contain the resource ids of the preloaded tracks arrays
                    incomingPlaylistId = incomingPlaylist.playlistId;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);

                    // If True, then save after expanding
                    final boolean doSave = (!"".equals(filenameOrUrl)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this point skips building and reports
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        // Cancel expanding a playlist and broadcast an error message
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingPlaylist.playlistId);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id and title of the current playlist, so
                            // the expanded playlist carries the same id as the one it replaces.
                            this.expander = new Playlist.Builder(incomingPlaylist.playlistId, incomingPlaylist.title);
                            if (this.expander != null) {
                                // Build the expanded playlist from the preloaded track arrays
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder builder = this.expander;
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resource arrays.
                                builder.author = incomingPlaylist.author;
                                builder.subtitle = incomingPlaylist.subtitle;
                                builder.imageUrl = incomingPlaylist.imageUrl;
                                builder.copyright = incomingPlaylist.copyright;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the service was interrupted, then don't broadcast a message that a playlist is expanded or saved;
                    // broadcast a message that the operation was cancelled instead
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        // Cancelling the builder during addTracks or build lands here even when
                        // expandedPlaylist is non-null, and that playlist is not made current.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomingPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Set status
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the service know a playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Set current playlist and broadcast that playlist was expanded
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the EXPANDED broadcast so receivers see the expanded
                        // playlist; a later SAVE intent saves this one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        // When doSave holds, savePlaylist runs right after on this same thread, so
                        // its SAVED or ERROR broadcast is sent after PLAYLIST_EXPANDED.
                        broadcastManager.sendBroadcast(broadcast);

                        // Save the expanded playlist if requested
                        if (doSave) {
                            // Broadcasts PLAYLIST_SAVED when done
                            savePlaylist(expandedPlaylist, filenameOrUrl);
                        }
                    } else {
                        // Reached when getResources returned null or the builder produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incomingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist. A null playlist or a missing name makes savePlaylist
                // report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filenameOrUrl);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL can reach work still in progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a load or expansion that is
                // still marked as running.
                stopSelf();
            }
         }

        // CANCEL is passed on and queued like any other intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before the first
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status says SAVING, a loader still in the LOADING or SAVING state is switched
        // to CANCELLED.
        if ( (status != PlaylistStatus.SAVING) && (this.loader != null) ) {
            if ( (this.loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (this.loader.state == Playlist.PlaylistLoader.LoaderState.SAVING) ) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is still pending or expanding is cancelled as well.
        if ( (this.expander != null) &&
             ((this.expander.state == Playlist.Builder.ExpanderState.EXPANDING) || ((this.expander.state == Playlist.Builder.ExpanderState.PENDING) )) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static public String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    /**
     * Shared through the static field by every service instance and by other classes in the
     * package, without synchronization. Null until a playlist has been stored.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio56029_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return (Radio56029_PlaylistManager.currentPlaylist);
    }

    // Read status from SharedPreferences
    //
    // If the SharedPreferences cannot be accessed or hold no status, the status defaults to UNKNOWN
    //
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Any ContextWrapper of the app reaches the same private file the service writes, so
        // activities can poll the status.
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE );
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                // The stored name is turned back into its constant. The default argument does not
                // come into play because contains was already checked.
                result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return(result);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    //--------------------------------------------------------------

    private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillis) {
        // A new loader per call replaces the previous one, so CANCEL targets the current load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the attempt
                // began.
                final long loadAttemptMillis = System.currentTimeMillis();
                loader.load(this, filenameOrUrl);
                // A failed load is ERROR_LOADING; a cancelled one keeps its status here. The caller
                // reports the cancel or failure.
                if ( (loader.isCancelled()) || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) ) {
                    if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
                    return(null); // caller restores status and broadcasts message
                } else {
                    // Data is loaded; check if too old and if so abort with STALE status
                    long ageMillis = loadAttemptMillis - loader.lastModified;
                    // Example: with maxAgeMillis 86400000 and a file last modified 30 hours before
                    // the attempt, the age is 108000000, which exceeds the limit, so the status is
                    // STALE. A lastModified later than the attempt gives a negative age and is
                    // also STALE. A maxAgeMillis of 0 skips both tests.
                    if ( maxAgeMillis > 0 ) {
                        if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return (null); // caller restores status and broadcasts message
                        }
                    }
                }
                // Only a load that passed the age check becomes a Playlist and sets FRESH.
                final Playlist newPlaylist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                // let the service know a playlist has been loaded
                AudioService.onPlaylistLoaded(newPlaylist);

                return( newPlaylist );
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(null);
    }


    /**
     * Writes the playlist through a PlaylistLoader built from it. Success is reported with the
     * SAVED broadcast; if a precondition or any write, flush or close fails, ERROR_SAVING is set
     * and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filenameOrUrl) {
		/*
		 * Check preconditions
		 */
        if ( (playlist == null) || (filenameOrUrl == null) || ("".equals(filenameOrUrl)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameOrUrl, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

		/*
		 * Keep the saver so it can be cancelled
		 */
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

		/*
		 * Save the playlist
		 */
        try {
            // The state is set to SAVING before the file opens, so onDestroy sees the save as
            // running.
            loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
            DataOutputStream output = null;
            try {
                // openFileOutput with MODE_PRIVATE creates or replaces the named file in the app's
                // private files directory.
                output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filenameOrUrl, MODE_PRIVATE)));
                this.loader.write(output);
                loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
            } catch (IOException e) {
                // The state records the failure, and the exception goes on to the outer catch,
                // which sets ERROR_SAVING and broadcasts.
                loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                throw (e);
            } finally {
                // Flush, then close. Close sits in an inner finally so it runs even when flush
                // throws, and an exception from either one also ends in ERROR_SAVING.
                if (output != null) {
                    try {
                        output.flush();
                    } finally {
                        output.close();
                    }
                }
            }
            // send notice only if save was successful
            setStatus(PlaylistStatus.SAVED);
            // Reached only when write, flush and close all succeeded.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameOrUrl, null);
        }
    }

    /**
     * The field is set so that broadcastError, called right after, sends the new status. commit
     * writes synchronously on the calling thread, so getStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE );
        if (sharedPreferences != null ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString( PREFERENCE_STATUS, newStatus.name() );
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. A null filename or
     * id leaves that extra out.
     */
    private void broadcastError(String filenameOrUrl, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrUrl != null) {
            broadcast.putExtra(EXTRA_FILENAME, filenameOrUrl);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
