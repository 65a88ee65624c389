package com.lanmerix.Shatunovmp3.qoshiqlar;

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

/**
 * IntentService: intents are handled one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. That split is why the cancel-related fields are volatile.
 * Status is persisted to shared preferences so other components can read it through readStatus()
 * without binding. currentPlaylist is static, so it outlives any one service instance.
 */
public class Audio519660_PlaylistManager extends IntentService {
    // Current status of the playlist manager
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    // Playlist Broadcaster
    private LocalBroadcastManager broadcaster;

    // Playlist Loader
    private volatile Playlist.Loader playlistLoader;

    // Playlist Expander
    private volatile Playlist.Expander playlistExpander;

    // Current Playlist
    private static Playlist currentPlaylist;

    // Cancelled
    private volatile boolean cancelled;

    /**
     * Constructor
     */
    public Audio519660_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio519660_PlaylistManager");
    }

    /**
     * Creates intent for loading a playlist file
     *
     * @param context Application context
     * @param localPath Filename of playlist file
     *
     * @return New intent
     */
    static Intent createLoadIntent(Context context, String localPath) {
        Intent intent =
                new Intent(getActionPrefix() + "action.LOAD", null, context,
                        Audio519660_PlaylistManager.class);
        intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME", localPath);
        // A max age of 0 disables the age check in loadPlaylist, so this intent accepts a saved
        // playlist of any age. A LOAD intent without this extra gets the 24-hour default in
        // onHandleIntent.
        intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Set the current playlist
     *
     *
     * @param playlist
     *            The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from a file
     *
     * @param filename
     *            Filename of playlist file
     * @param maxAgeMilliSecs
     *            Maximum age of playlist in milliseconds. Zero or less disables the age check
     *
     * @return Loaded playlist or NULL if an error occurs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null on a cancelled or failed load, on a stale file, or on an exception. Status
        // becomes STALE, NOT_FOUND or ERROR_LOADING for the last three. A cancel or FAILED state
        // sets no status here, so LOADING remains. Age example: maxAge 86400000 and a timestamp 25
        // h old give an age of 90000000, which is stale. A timestamp in the future (negative age)
        // is also stale.
        Playlist playlist = null;

        // Create new instance of playlist loader for this thread to store persistent data
        playlistLoader = new Playlist.Loader();

        // Verify presence of new playlist loader
        if(playlistLoader != null) {
            // Begin exception handler
            try {
                // Get current system time
                long currentTime = System.currentTimeMillis();

                // Load playlist file from local storage
                playlistLoader.load(this, filename);

                // Check for cancelled or failed loading
                if(playlistLoader.isCancelled() || (playlistLoader.state ==
                        Playlist.Loader.State.FAILED)) {
                    // Return NULL to caller
                    return playlist;
                }

                // Get the age of the playlist in milliseconds
                long age = (currentTime - playlistLoader.timestamp);

                // Check if playlist age is invalid
                if((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);

                    // Return to caller
                    return null;
                }

                // Allocate a new playlist object
                playlist = new Playlist(playlistLoader, this);

                // FRESH is stored and AudioService notified before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                if(playlist != null) {
                    // Set status
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

            // Catch file not found exceptions
            catch(FileNotFoundException fnfEx) {
                // Set status
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            // Catch all other exceptions
            catch(IOException ioEx) {
                // Stack trace to standard error
                ioEx.printStackTrace();

                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // End if(!= null)

        // Return loaded playlist back to caller
        return playlist;
    }

    /**
     * Set the current status of the playlist manager
     *
     * @param status
     *            The new status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Set new status value
        this.status = status;

        // Input a new shared preferences object
        SharedPreferences sharedPreferences =
                getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);

        // Verify valid result
        if(sharedPreferences != null) {
            // Input a new editor object to store key/value pairs
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Verify valid result
            if(editor != null) {
                // Store the state of the current status to shared preferences
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() in another component sees the new
                // value as soon as setStatus returns. The preferences file is named by the action
                // prefix without its trailing dot, and readStatus must use the same name.
                editor.commit();
            } // End if(editor != null)
        } // End if(sharedPreferences != null)
    }

    /**
     * Send the error status back to the caller
     *
     * @param filename
     *            Filename of playlist file
     * @param playlistId
     *            Unique playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // Input a new intent
        Intent intent = new Intent();

        // Set intent properties
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        // LocalBroadcastManager reaches only receivers in this process. The STATUS extra holds the
        // status at send time.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current state of the manager class to the intent
        intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.STATUS", status.name());

        // Check for valid filename
        if(filename != null)
            intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME", filename);

        // Check for valid id
        if(playlistId != null)
            intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Send intent to broadcaster
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save playlist to the application's file storage
     *
     * @param playlist
     *            Playlist to save to file
     * @param filename
     *            Filename of playlist file to create
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Declare local working variables
        DataOutputStream data;

        // Check for invalid playlist or playlist filename passed in
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            // Set error status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast error status
            broadcastError(filename, null);

            // Return to caller
            return;
        }

        // Set saving status
        setStatus(PlaylistStatus.SAVING);

        // Create new instance of playlist loader for this thread to store persistent data
        playlistLoader = new Playlist.Loader(playlist);

        // Check for NULL loader
        if(playlistLoader == null)
            return;

        // Begin exception handler
        try {
            // Mark saving as in progress
            playlistLoader.state = Playlist.Loader.State.RUNNING;

            // Starting as null lets the finally block skip closing when openFileOutput throws.
            data = null;

            // Begin exception handler
            try {
                // Open selected file in application storage
                data =
                        new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)));

                // Save playlist to local storage
                playlistLoader.save(data);

                // Notify loader saving completed
                playlistLoader.state = Playlist.Loader.State.DONE;
            }

            // Catch all other exceptions
            catch(IOException ioEx) {
                // Notify loader saving error occurred
                playlistLoader.state = Playlist.Loader.State.FAILED;

                // Rethrow exception
                throw ioEx;
            }

            // Close file output stream
            finally {
                // An IOException from flush or close reaches the outer catch. The result is then
                // ERROR_SAVING even though the loader state was already DONE.
                if(data != null) {
                    // Flush data buffer before closing
                    try {
                        data.flush();
                    } finally {
                        data.close();
                    }
                }
            }

            // Set saved status
            setStatus(PlaylistStatus.SAVED);

            // Input a new intent
            Intent intent = new Intent();

            // Set intent properties
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver calling readStatus sees
            // SAVED.
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the filename of the saved playlist to the intent
            intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME", filename);

            // Send intent to broadcaster
            broadcaster.sendBroadcast(intent);

            // Return to caller
            return;
        }

        // Catch all other exceptions
        catch(IOException ioEx) {
            // Stack trace to standard error
            ioEx.printStackTrace();
        }

        // Set error status
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error status
        broadcastError(filename, null);
    }

    /**
     * Check the current status of the application playlist
     *
     * @param context The context of the calling task
     *
     * @return Current status of the application playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no STATUS key was ever written. valueOf throws
        // IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;

        // Input the shared preferences data
        sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);

        // Check for invalid shared preferences data
        if((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // Get value from shared preferences and convert to enum value
            status =
                    PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        // Return the current status key value back to the caller
        return status;
    }

    /**
     * Checks to see if status of playlist manager is in expanding state
     *
     * @param context The context of the calling task
     *
     * @return TRUE, if status is expanding; else, FALSE
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING also counts as loading in isLoading and as saving in isSaving.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks to see if status of playlist manager is in loading state
     *
     * @param context The context of the calling task
     *
     * @return TRUE, if status is loading or expanding; else, FALSE
     */
    static boolean isLoading(ContextWrapper context) {
        // Read and store current state of playlist manager
        PlaylistStatus status = readStatus(context);

        // Is status currently loading?
        return ((status == PlaylistStatus.LOADING) || (status ==
                PlaylistStatus.EXPANDING));
    }

    /**
     * Checks to see if status of playlist manager is in saving state
     *
     * @param context The context of the calling task
     *
     * @return TRUE, if status is saving or expanding; else, FALSE
     */
    static boolean isSaving(ContextWrapper context) {
        // Read and store current state of playlist manager
        PlaylistStatus status = readStatus(context);

        // Is status currently saving?
        return ((status == PlaylistStatus.SAVING) || (status ==
                PlaylistStatus.EXPANDING));
    }

    /**
     * Constructs the action string used for playlist broadcaster
     *
     * @return Action string used for playlist broadcaster
     */
    public static String getActionPrefix() {
        // Ends with a dot. Actions are prefix + "action.X", broadcasts are prefix + "broadcast.X",
        // and the preferences name is the prefix minus that dot.
        return "com.lanmerix.Shatunovmp3.qoshiqlar.Audio519660.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        // Every broadcast in this class goes through this instance, so it must be set before any
        // intent is handled.
        super.onCreate();

        // Create local broadcaster to send intents to
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During SAVING the loader is left alone so a file write can finish. A pending or running
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Check to make sure the current state of the application playlist
        // is not in the saving state
        if(status != PlaylistStatus.SAVING) {
            // Check to see if the playlist loader exists and is not completed
            if((playlistLoader != null) && ((playlistLoader.state ==
                    Playlist.Loader.State.PENDING) ||
                    (playlistLoader.state ==
                            Playlist.Loader.State.RUNNING))) {
                // Cancel the pending playlist load operation
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        } // End if(status != SAVING)

        // Check to see if the playlist expander exists and is expanding
        if((playlistExpander != null) && ((playlistExpander.state ==
                Playlist.Expander.State.PENDING) ||
                (playlistExpander.state ==
                        Playlist.Expander.State.RUNNING))) {
            playlistExpander.cancel();
        }

        // Cleanup onDestroy actions here
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. LOAD, EXPAND and SAVE do the work. CANCEL arrives here only after
     * onStartCommand has already acted on it, so nothing is done for it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check for NULL intent
        if(intent == null)
            return;

        // Store the action string from the intent
        final String action = intent.getAction();

        // Check for loading a file action
        if((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored before the filename check, so an empty or null filename moves
            // LOADING straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            // Get the values from the intent's extras
            String filename =
                    intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME");
            // The default is one day (24 hours) when the extra is absent. The value is passed
            // to loadPlaylist as milliseconds.
            long maxAgeMilliSecs =
                    intent.getLongExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);
            Playlist playlist;

            // Check for invalid filename
            if((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Check if loading was cancelled
            if(cancelled ||
                    ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // Any cancel signal wins over a successful load: the playlist is dropped, and
                // CANCELLED_LOADING goes out as an error broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // Send pass-thru status intent
                if(playlist != null) {
                    // Input a new intent
                    Intent newIntent = new Intent();

                    // Set intent properties
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    // currentPlaylist is replaced before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist() get the new playlist.
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the current playlist to class variable
                    setCurrentPlaylist(playlist);

                    // Set the filename of the loaded playlist to the intent
                    newIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME", filename);

                    // Set the unique playlist id to the intent
                    newIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    // Send intent to broadcaster
                    broadcaster.sendBroadcast(newIntent);
                } // End if(playlist != null)
                else {
                    // Input a new intent
                    Intent newIntent = new Intent();

                    // Set intent properties
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    // STATUS is whatever loadPlaylist left. That is STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a loader failure without an exception.
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current state of the manager class to the intent
                    newIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.STATUS", status.name());

                    // Set the filename of the playlist to the intent
                    newIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME", filename);

                    // Send intent to broadcaster
                    broadcaster.sendBroadcast(newIntent);
                } // End else [if(playlist != null)]
            }
        } // End if LOAD action
        else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Store the current playlist
            Playlist oldPlaylist = getCurrentPlaylist();

            // Verify valid playlist
            if(oldPlaylist != null) {
                // Get the values from the intent's extras
                String playlistId = oldPlaylist.id;
                int filesResId =
                        intent.getIntExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename =
                        intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off even if SAVE_AFTER_EXPANDING is true. A null
                // filename does not, and savePlaylist then ends in ERROR_SAVING.
                boolean savePlaylist =
                        ("".equals(filename) ? false :
                                intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false));
                Resources resources;
                Playlist newPlaylist = null;

                // Check if an expanding was cancelled
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    newPlaylist = null;
                    broadcastError(null, oldPlaylist.id);
                    return;
                }

                // Verify correct playlist object and resource file received
                else if((oldPlaylist == null) || ((resources = getResources()) == null)) {
                    newPlaylist = null;
                }

                // Create the expander and fill it from the resource arrays
                else if((playlistExpander =
                        new Playlist.Expander(oldPlaylist.id, oldPlaylist.name)) != null) {
                    // The four arrays are read from the resource IDs in the extras and passed to
                    // expand() in the same order.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Copy the old playlist to the expander
                    playlistExpander.description = oldPlaylist.description;
                    // The expanded playlist keeps the old description, version, image URL and
                    // creation time.
                    playlistExpander.version = oldPlaylist.version;
                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                    playlistExpander.createdAt = oldPlaylist.createdAt;

                    newPlaylist =
                            playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).toPlaylist();
                } // End else if((playlistExpander != null) ...

                // Check to see if an expanding was cancelled
                if((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Checked after expansion, so a cancel arriving during expand() discards
                    // newPlaylist and skips the save.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Verify expanded playlist created
                else if(newPlaylist != null) {
                    // Set the expanded status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Send pass-thru status intent
                    if(newPlaylist != null) {
                        // Input a new intent
                        Intent newIntent = new Intent();

                        // Set intent properties
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent.
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the current playlist to class variable
                        setCurrentPlaylist(newPlaylist);

                        // Set the unique playlist id to the intent
                        newIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.PLAYLIST_ID",
                                newPlaylist.id);

                        // Send intent to broadcaster
                        broadcaster.sendBroadcast(newIntent);
                    } // End if(newPlaylist != null)

                    // Check to save playlist after expanding
                    if(savePlaylist) {
                        // The save runs inside the same intent, and its SAVING, SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } // End else if(newPlaylist != null)
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } // End if(oldPlaylist != null)
            else {
                // With no current playlist there is no ID to report, so both extras are omitted.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } // End if EXPAND action
        else if((getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist stores SAVING again. A null current playlist ends as ERROR_SAVING with
            // an error broadcast.
            setStatus(PlaylistStatus.SAVING);

            // Store the current playlist
            Playlist playlist = getCurrentPlaylist();

            // Save the playlist
            savePlaylist(
                    playlist,
                    intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.FILENAME"));
        }
        // Check for cancel actions
        else if((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for valid intent
        if((intent != null) &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued. That lets a
            // cancel reach a load or expand still running in onHandleIntent through these volatile
            // fields.
            cancelled = true;

            // Cancel the current loader if present
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }

            // Cancel the current expander if present
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // After the stop request, onDestroy again marks any pending or running loader and
            // expander as cancelled, apart from the loader during SAVING.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
