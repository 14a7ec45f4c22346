/*
 * Keeps a map of audio files downloaded from source URIs, and runs those downloads and the saving
 * and loading of the map through other services. `download`, `deleteCachedFile` and
 * `cancelDownload` update the map and start `FileDownloader` or a `DeleteTask`. `loadCache` and
 * `saveCache` hand the map to `AudioCacheLoader` and `AudioCacheSaver`. Results come back as
 * broadcasts to three inner receivers registered in `onCreate`. Those receivers update the shared
 * `cacheMap` and the name fields, then send `AudioCache` broadcasts for clients. `switchCache`
 * saves the loaded file first, and the saver receiver then loads `pendingFileName`. `onDestroy`
 * unregisters the receivers, starts a final save and drops the map.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.telbevik.jassmanaknewsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * The service itself implements `CacheListenerHolder` by forwarding each call to `cacheMap`. A
 * client bound through `onBind` can therefore use it like the map. The map can be swapped by a
 * load or nulled by `onDestroy` without the client holding a stale reference.
 */
public class AudioCacheService extends Service implements
    CacheListenerHolder {

    public AudioCacheService() {
        super();
    }


    private final Handler handler = new Handler();

    /**
     * Name of the cache file whose contents are in `cacheMap`. It is empty until a LOADED
     * broadcast for the file being loaded arrives. `switchCache` compares against it, and
     * `onDestroy` saves under it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save finishes, or empty for none. It is set only by
     * `switchCache` and cleared when that file is loaded, or when a switch asks for the file
     * already loaded.
     */
    private String pendingFileName = "";


    //
    // CACHE

    /**
     * Listener that can be used to see when tasks change state
     */
    private CacheListenerHolder.ItemListener listener;

    /**
     * List of cached data and status
     */
    private CacheListenerHolder cacheMap = new AudioCacheMap();

    /**
     * Get a CacheItem for a URI
     * @param sFromUri
     *        URI used to store the file
     * @return
     *        CacheItem found, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String sFromUri) {
        // `cacheMap` is null after `onDestroy`. This accessor and the ones below return an empty
        // value in that case instead of throwing.
        return (
            cacheMap != null ?
                cacheMap.getItem(sFromUri)
            :
                CacheItem.empty()
        );
    }

    @Override
    public final String getCacheDirectory() {
        // The directory returned here is the one `download` creates with `mkdirs` before starting
        // a download. It is an empty string when there is no map.
        return (
            cacheMap != null ?
                cacheMap.getCacheDirectory()
            :
                ""
        );
    }


    /**
     * Receive notification of changes to the item in the cache
     * @param listener
     * @see CacheListenerHolder.ItemListener
     */
    @Override
    public final void setListener(CacheListenerHolder.ItemListener listener) {
        // The listener is kept on the service, not handed to the map. The forwarding listener
        // installed in `onCreate` and after each load calls it, so it still receives changes after
        // the map is replaced.
        this.listener = listener;
    }

    /**
     * Set progress for a URI
     * @param sFromUri
     *        URI to update
     * @param nProgress
     *        % progress
     */
    @Override
    public final void setProgress(String sFromUri, int nProgress) {
        // Setters are dropped without error when there is no map. Nothing is queued for a later
        // map.
        if (cacheMap != null) {
            cacheMap.setProgress(sFromUri, nProgress);
        }
    }

    /**
     * Set progress and status for a URI
     * @param sFromUri
     *        URI to update
     * @param nProgress
     *        % progress
     * @param nStatus
     *        status
     */
    @Override
    public final void setProgressStatus(String sFromUri, int nProgress, CacheState nStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(sFromUri, nProgress, nStatus);
        }
    }

    /**
     * Set status for a URI
     * @param sFromUri
     *        URI to update
     * @param nStatus
     *        status
     */
    @Override
    public final void setStatus(String sFromUri, CacheState nStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(sFromUri, nStatus);
        }
    }

    /**
     * Set path for a URI
     * @param sFromUri
     *        URI to update
     * @param sPath
     *        Path to save to
     */
    @Override
    public final void setPath(String sFromUri, String sPath) {
        if (cacheMap != null) {
            cacheMap.setPath(sFromUri, sPath);
        }
    }

    /**
     * Set downloaded status for a URI
     * @param sFromUri
     *        URI to update
     * @param bDownloaded
     *        Whether downloaded or not
     */
    @Override
    public final void setDownloaded(String sFromUri, boolean bDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(sFromUri, bDownloaded);
        }
    }

    /**
     * Ask to save a file,
     * if not already saved or in progress.
     * @param sFromUri
     * @param bOverwrite
     *        Whether to overwrite the file or not.
     *        Overwrite is assumed true if file doesn't exist
     * @param bAutoPlay
     *        Whether to play the item once downloaded
     */
    public final boolean download(String sFromUri, boolean bOverwrite, boolean bAutoPlay) {
        // Returns true when the file is already on disk or when a download was started. Returns
        // false when there is no map, the URI is null or empty, or `NetworkUtils` reports no
        // network. In the false case the status is left as it was.
        boolean bRes = false;

        if (cacheMap != null && sFromUri != null && sFromUri.length() > 0) {
            // Skip the download if the file is already cached
            if (
                !bOverwrite
                && cacheMap.isCached(sFromUri)
            ) {
                // The map's cached flag is checked against the disk. If the recorded file no
                // longer exists, the method falls through and downloads it again even though
                // `bOverwrite` is false.
                String sPath = cacheMap.getFilePath(sFromUri);
                File f = new File(sPath);

                if (f.exists()) {
                    // File already downloaded, no need to overwite
                    cacheMap.setStatus(sFromUri, CacheState.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH", sPath);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", bAutoPlay);
                    sendBroadcast(broadcastIntent);

                    // No download is started on this path. The ALREADY_IN_CACHE broadcast carries
                    // the path and the autoplay flag, so a client can play the file at once.
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                bRes = true;

                // Update status for URI

                cacheMap.setStatus(sFromUri, CacheState.QUEUED);

                // `mkdirs` is called on every download; it only creates directories that are
                // missing.
                File soundFileDirectory = new File(
                    cacheMap.getCacheDirectory()
                );

                soundFileDirectory.mkdirs();

                // The path is built and stored first, so the `getFilePath` call in the TO_PATH
                // extra below reads back this same value.
                String sPath = cacheMap.makeFilePath(sFromUri);
                cacheMap.setPath(sFromUri, sPath);

                // `FileDownloader` reports progress back through the broadcasts handled by
                // `FileDownloaderReceiver`. Those broadcasts are matched to the map by the
                // FROM_URI extra set here.
                Intent intent = new Intent(this, FileDownloader.class);

                // Add file location
                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri);
                intent.putExtra(
                    "com.telbevik.jassmanaknewsongs.extra.TO_PATH", cacheMap.getFilePath(sFromUri)
                );

                // Add Accept header to request
                intent.putExtra(
                    "com.telbevik.jassmanaknewsongs.extra.ACCEPT_HEADER", "audio/*"
                );
                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", bAutoPlay);
                // The downloader is always told not to overwrite. `bOverwrite` only decides
                // whether the on-disk check above is skipped.
                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.OVERWRITE", false);

                // Add unacceptable mime types
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                // The list is passed to the downloader as a string array-list extra; text/html is
                // its only entry.
                intent.putStringArrayListExtra(
                    "com.telbevik.jassmanaknewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes
                );

                // Download
                startService(intent);
            }
        }

        return bRes;
    }


    /**
     * Broadcast error
     * Clients can display error
     */
    final void broadcastError() {
        // Sends a generic error with an empty FILE extra. It is used when a loader, saver or
        // downloader error arrives without its own message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a status has changed
     * Clients can update UI
     * @param sFromUri
     * @param nStatus
     */
    final void broadcastStatusChange(String sFromUri, CacheState nStatus) {
        // The status travels as the enum constant's name, so a receiver can turn it back with
        // `CacheState.valueOf`. The forwarding listener set on the map calls this for each item
        // change it reports.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.STATUS", nStatus.name());
        broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILE", sFromUri);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Return true if the URL of an item is in the list,
     * whether it is cached or not
     * @param sFromUri
     * @return
     */
    @Override
    public final boolean hasItem(String sFromUri) {
        // True for any URI the map knows, even one not downloaded. The downloader receiver uses
        // this to drop broadcasts for URIs the current map does not hold.
        return (
            cacheMap != null ?
                cacheMap.hasItem(sFromUri)
            :
                false
        );
    }

    /**
     * Return true if the file of an item is already downloaded
     * @param sFromUri
     * @return
     */
    @Override
    public final boolean isCached(String sFromUri) {
        return (
            cacheMap != null ?
                cacheMap.isCached(sFromUri)
            :
                false
        );
    }

    /**
     * Get status for an item
     * @param sFromUri
     * @return
     */
    @Override
    public final CacheState getStatus(String sFromUri) {
        // `CacheState.NONE` is the fallback when the service has no map.
        return (
            cacheMap != null ?
                cacheMap.getStatus(sFromUri)
            :
                CacheState.NONE
        );
    }

    /**
     * Get path to file save location
     * @param sFromUri
     * @return
     */
    @Override
    public final String getFilePath(String sFromUri) {
        return (
            cacheMap != null ?
                cacheMap.getFilePath(sFromUri)
            :
                ""
        );
    }

    /**
     * Get name of file to save locally
     * @param sFromUri
     * @return
     */
    @Override
    public final String getFileName(String sFromUri) {
        return (
            cacheMap != null ?
                cacheMap.getFileName(sFromUri)
            :
                ""
        );
    }

    /**
     * Make path of file to save locally
     * @param url
     * @return
     */
    @Override
    public final String makeFilePath(String url) {
        return (
            cacheMap != null ?
                cacheMap.makeFilePath(url)
            :
                ""
        );
    }


    //
    // SAVE/LOAD CACHE

    private boolean loading;
    private boolean saving;

    /**
     * Name of the file a load is in flight for, or empty. Loader broadcasts for any other name are
     * ignored. A second `loadCache` for the same name is refused while the first is pending.
     */
    private String loadingFileName;
    /**
     * Same role as `loadingFileName`, for the saver. `saveCache` refuses a name equal to this
     * while that save is pending.
     */
    private String savingFileName;

    /**
     * Load cache map
     * @param sFilename
     */
    final void loadCache(String sFilename) {
        // Only a repeat of the file now loading is rejected. Say "a.dat" is loading and
        // `loadCache("b.dat")` is called. `loadingFileName` becomes "b.dat", so the later LOADED
        // broadcast for "a.dat" no longer matches and is ignored.
        if (
            sFilename != null
            && sFilename.length() > 0
            && cacheMap != null
            && !sFilename.equals(loadingFileName)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME", sFilename);

            loading = true;
            loadingFileName = sFilename;

            startService(intent);

            // This clears a pending switch to the same file, so a later saver result does not
            // start a second load of it.
            if (sFilename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Save cache map
     * @param sFilename
     */
    private void saveCache(String sFilename) {
        // The map is put in the intent as a parcelable, with a cast to `AudioCacheMap`; a map of
        // any other class would throw `ClassCastException` here. The saver gets the map's contents
        // as they are at this call, and changes made afterwards are not part of that save.
        if (
            sFilename != null
            && sFilename.length() > 0
            && cacheMap != null
            && !sFilename.equals(savingFileName)
        ) {
            // Save cache to disk
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Add cache map & filename
            intent.putExtra(
                "com.telbevik.jassmanaknewsongs.extra.AUDIO_CACHE", ((AudioCacheMap)cacheMap)
            );
            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME", sFilename);

            // `savingFileName` is what the saver receiver checks each result against. A SAVED,
            // CANCELLED or ERROR broadcast for another name is ignored.
            saving = true;
            savingFileName = sFilename;

            startService(intent);
        }
    }

    /**
     * Switch to the cache file given,
     * saving the currently loaded cache first
     * @param sFilename
     */
    public final void switchCache(String sFilename) {
        // sFilename must not be null. If nothing is loaded, the file loads at once. If another file
        // is loaded, it is saved first and the saver receiver loads the pending one. If the same
        // file is loaded, any earlier switch request is dropped.
        if (sFilename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                // Nothing loaded yet, load the cache
                loadCache(sFilename);
            } else {
                if (!sFilename.equals(loadedFileName)) {
                    // Save cache, load the new one once saved
                    pendingFileName = sFilename;
                    // Example: "a.dat" is loaded and `switchCache("b.dat")` is called.
                    // `pendingFileName` becomes "b.dat" and "a.dat" is saved. The saver receiver's
                    // SAVED, CANCELLED or ERROR result for "a.dat" then calls
                    // `loadCache("b.dat")`.
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Cancel download of file
     * @param sFromUri
     *        URI used to store file
     */
    public final void cancelDownload(String sFromUri) {
        // Only a DOWNLOADING item makes the downloader get a CANCEL action; QUEUED and other
        // states change nothing. The status is not set here. It becomes CANCELLED only when the
        // downloader sends its CANCELLED broadcast.
        if (this.cacheMap != null) {
            if (
                sFromUri != null
                && sFromUri.length() > 0
            ) {
                CacheState nStatus = this.cacheMap.getStatus(sFromUri);

                if (nStatus != CacheState.QUEUED) {
                    if (nStatus == CacheState.DOWNLOADING) {
                        // Ask the downloader to cancel
                        Intent downloaderIntent = new Intent(
                            "com.telbevik.jassmanaknewsongs.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class
                        );

                        downloaderIntent.putExtra(
                            "com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri
                        );
                        // The CANCEL intent names the URI in FROM_URI, the same key `download`
                        // used, so the downloader can tell which transfer to stop.
                        startService(downloaderIntent);
                    }
                }
            }
        }
    }

    /**
     * Delete file with URI specified
     * @param sFromUri
     * @return
     */
    public final boolean deleteCachedFile(final String sFromUri) {
        // Returns true once a delete has been started or the entry has been reset, before the
        // deletion result is known. The outcome reaches clients later as a DELETED or ERROR
        // broadcast. Nothing happens unless the map reports the URI as cached and `NetworkUtils`
        // reports a network.
        boolean bRes = false;

        if (
            cacheMap != null
            && sFromUri != null
            && sFromUri.length() > 0
            && NetworkUtils.isAvailable()
            && cacheMap.isCached(sFromUri)
        ) {
            bRes = true;

            // The path comes from the map, not from `makeFilePath`. It is the location recorded
            // when the download was queued.
            final String filePath = cacheMap.getFilePath(sFromUri);

            if (
                filePath != null
                    && filePath.length() > 0
                ) {
                File tmpFile = new java.io.File(filePath);

                if (tmpFile.exists()) {
                    // `onResult` runs after this method has returned `bRes`. It updates the map
                    // and broadcasts according to whether the file was removed.
                    new DeleteTask(new DeleteTask.DeleteCallback() {

                        @Override
                        public void onResult(boolean bResult) {
                            if (bResult == true) {
                                // The entry stays in the map; only its downloaded flag and its
                                // status change.
                                cacheMap.setDownloaded(sFromUri, false);
                                cacheMap.setStatus(
                                        sFromUri, CacheState.READY
                                );

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DELETED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri);
                                broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH", filePath);
                                sendBroadcast(broadcastIntent);
                            } else {
                                // The message comes from the `unable_to_delete_file` string
                                // resource, formatted with the file path.
                                String sErrorMessage = getString(R.string.unable_to_delete_file, filePath);

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ERROR");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.ERROR_MESSAGE", sErrorMessage);
                                // In this ERROR broadcast FILE holds the URI and ERROR_MESSAGE
                                // holds the text. The downloader ERROR branch below puts its
                                // message in FILE instead.
                                broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILE", sFromUri);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }).execute(filePath);

                } else {
                    // The file is already gone from disk, so the entry is reset directly. No
                    // DELETED broadcast is sent.
                    cacheMap.setDownloaded(sFromUri, false);
                    cacheMap.setStatus(
                            sFromUri, CacheState.READY
                    );
                }
            }
        }

        return bRes;
    }


    /**
     * Handles broadcasts from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }


        /**
         * Turns `FileDownloader` broadcasts into map updates and `AudioCache` broadcasts. Every
         * branch drops broadcasts whose URI is missing, empty or not in the current map. A
         * download started before a switch to another cache file therefore leaves the new map
         * untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String sAction = intent.getAction();

            // DOWNLOADING
            if (
                "com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.DOWNLOADING".equals(sAction)
            ) {
                String sFromUri = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI");

                if (
                    sFromUri != null
                    && sFromUri.length() > 0
                    && cacheMap.hasItem(sFromUri)
                ) {
                    // TO_PATH is read from the downloader's broadcast and passed on as it is. It
                    // is not taken from the map.
                    String sToPath = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH");

                    cacheMap.setStatus(sFromUri, CacheState.DOWNLOADING);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH", sToPath);
                    sendBroadcast(broadcastIntent);
                }
            }

            // DOWNLOADED
            if (
                "com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.DOWNLOADED".equals(sAction)
            ) {
                String sFromUri = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI");

                if (
                    sFromUri != null
                    && sFromUri.length() > 0
                    && cacheMap.hasItem(sFromUri)
                ) {
                    String sToPath = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH");

                    // The item is flagged as downloaded as well as marked DOWNLOADED. `isCached`
                    // and `deleteCachedFile` rely on the map's cached state.
                    cacheMap.setDownloaded(sFromUri, true);
                    cacheMap.setStatus(sFromUri, CacheState.DOWNLOADED);

                    // AUTOPLAY defaults to false when the downloader's broadcast lacks it. It
                    // carries the flag `download` put into the downloader intent, so a client can
                    // start playback.
                    boolean bAutoPlay = intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", sFromUri);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TO_PATH", sToPath);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", bAutoPlay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else

            // CANCELLED
            if (
                "com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.CANCELLED".equals(sAction)
            ) {
                String sFromUri = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI");

                if (
                    sFromUri != null
                    && sFromUri.length() > 0
                    && cacheMap.hasItem(sFromUri)
                ) {
                    // Only the status is recorded for a cancellation. No `AudioCache` broadcast is
                    // sent from this branch.
                    cacheMap.setStatus(sFromUri, CacheState.CANCELLED);
                }
            }
            else

            // ERROR
            if ("com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.ERROR".equals(sAction)) {
                String sFromUri = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI");

                if (
                    sFromUri != null
                    && sFromUri.length() > 0
                    && cacheMap.hasItem(sFromUri)
                ) {
                    cacheMap.setStatus(sFromUri, CacheState.ERROR);

                    // Broadcast error message if any
                    String sErrorMessage = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.ERROR_MESSAGE");

                    // A non-empty message is broadcast in the FILE extra. Otherwise
                    // `broadcastError` sends the generic error with an empty FILE.
                    if (
                        sErrorMessage != null
                        && sErrorMessage.length() > 0
                    ) {
                        // Broadcast error message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILE", sErrorMessage);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast it was a general error
                        broadcastError();
                    }
                }
            }

        }

    }
    /** @see FileDownloaderReceiver */
    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Handles cache loading
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String sAction = intent.getAction();

            String sFilename;

            // LOADED
            if ("com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.LOADED".equals(sAction)) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (
                    sFilename != null
                    && sFilename.equals(loadingFileName)
                ) {
                    // `loadedFileName` changes only on a successful load. A cancelled or failed
                    // load keeps the previous map and name.
                    loadedFileName = sFilename;

                    // The loaded map replaces the current one without saving it here; switchCache
                    // saves the old map before asking for a new one.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra(
                        "com.telbevik.jassmanaknewsongs.extra.AUDIO_CACHE"
                    );

                    if (sFilename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The replaced map held the forwarding listener, but this map comes from the
                    // parcel and does not. Without this call, status changes would no longer reach
                    // `broadcastStatusChange` or the outside `listener`.
                    cacheMap.setListener(
                        new CacheListenerHolder.ItemListener(){
                            @Override
                            public final void onItemChanged(
                                String sFromUri, CacheState nStatus
                            ) {
                                broadcastStatusChange(sFromUri, nStatus);

                                if (listener != null) {
                                    listener.onItemChanged(sFromUri, nStatus);
                                }
                            }
                        }
                    );

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME", sFilename);
                    sendBroadcast(broadcastIntent);

                    // The in-flight state is cleared only after the LOADED broadcast is sent.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else

            // CANCELLED
            if (
                "com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(sAction)
            ) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (
                    sFilename != null
                    && sFilename.equals(loadingFileName)
                ) {
                    // After a cancelled load the old `cacheMap` and `loadedFileName` stay in use.
                    broadcastCancelled(sFilename);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else

            // ERROR
            if (
                "com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.ERROR".equals(sAction)
            ) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (
                    sFilename != null
                    && sFilename.equals(loadingFileName)
                ) {
                    // A failed load also leaves the previous map in place, and clients get only
                    // the generic error.
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }

        }

    }
    /**
     * @see AudioCacheLoaderReceiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Handles cache saving
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String sAction = intent.getAction();

            String sFilename;

            // SAVED
            if ("com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.SAVED".equals(sAction)) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (sFilename != null && sFilename.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME", sFilename);
                    sendBroadcast(broadcastIntent);

                    // `savingFileName` is reset before the pending load, so a later save of the
                    // same file is not refused by the duplicate check.
                    saving = false;
                    savingFileName = "";

                    if (
                        pendingFileName != null
                        && pendingFileName.length() > 0
                    ) {
                        loadCache(pendingFileName);

                        // `loadCache` normally clears `pendingFileName` itself. Clearing it here
                        // also covers the case where `loadCache` refused the name because that
                        // file was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else

            // CANCELLED
            if (
                "com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(sAction)
            ) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (sFilename != null && sFilename.equals(savingFileName)) {
                    broadcastCancelled(sFilename);

                    saving = false;
                    savingFileName = "";

                    if (
                        pendingFileName != null
                        && pendingFileName.length() > 0
                    ) {
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
            else

            // ERROR
            if ("com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.ERROR".equals(sAction)) {
                sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

                if (sFilename != null && sFilename.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (
                        pendingFileName != null
                        && pendingFileName.length() > 0
                    ) {
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }

    }
    /**
     * @see AudioCacheSaverReceiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast cancellation of a Loader/Saver
     * Clients can display message
     * @param sFilename
     */
    final void broadcastCancelled(String sFilename) {
        // Used by both the loader and saver receivers. The FILENAME extra tells clients which
        // cache file's operation was cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME", sFilename);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Bind to the service
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new `ServiceBinder` wrapping this instance, through which a client
        // reaches the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Return true so that onRebind is called when clients bind again
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call `onRebind` instead of `onBind` when clients bind
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // An existing map is kept unless it is null or the same object as `AudioCacheMap.EMPTY`,
        // compared by reference. In those two cases a new map is created.
        if (
            cacheMap == null
            || cacheMap == AudioCacheMap.EMPTY
        ) {
            cacheMap = new AudioCacheMap();
        }

        // Each item change is broadcast as STATUS_CHANGE and then passed to the listener set
        // through `setListener`, if any. The same listener is installed on every map loaded later.
        cacheMap.setListener(
            new CacheListenerHolder.ItemListener() {

                @Override
                public final void onItemChanged(
                    String sFromUri, CacheState nStatus
                ) {
                    broadcastStatusChange(sFromUri, nStatus);

                    if (listener != null) {
                        listener.onItemChanged(sFromUri, nStatus);
                    }
                }
            }
        );

        // Each receiver is registered only if its field is null. `onDestroy` unregisters it and
        // nulls the field, so the two stay paired.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                "com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.DOWNLOADED"
            );
            downloaderFilter.addAction("com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.telbevik.jassmanaknewsongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                "com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.SAVED"
            );
            saverFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverFilter);

                // In-flight save state is reset when the saver receiver is registered, so a stale
                // `savingFileName` cannot block or match a new save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                "com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.LOADED"
            );
            loaderFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderFilter);

                // Load state is reset with the loader receiver's registration for the same reason.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // All three receivers are removed first. The final save below is therefore started without
        // this instance listening for its result.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // `savingFileName` is cleared before the final `saveCache` call. Otherwise a save of
            // the loaded file already in flight would make `saveCache` refuse it.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Save the cache before shutting down
        saveCache(loadedFileName);

        // `saveCache` must run while `cacheMap` is still set, because it returns early on a null
        // map. Detaching the listener stops the old map from calling back into a destroyed
        // service.
        if (cacheMap != null) {
            cacheMap.setListener((CacheListenerHolder.ItemListener)null);
        }

        cacheMap = null;
    }

    /**
     * @see android.app.Service
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sFilename;

        // The action picks one of the branches below. START and SET_ITEM do nothing beyond having
        // started the service, which runs `onCreate` on first start.
        final String action = intent.getAction();

        // START service
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.START")
        ) {
            // Nothing to do
        }
        else

        // SAVE CACHE
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.SAVE_CACHE")
        ) {
            sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name.
            // SAVE_CACHE and LOAD_CACHE use the same default.
            if (sFilename == null || sFilename.length() == 0) {
                // Use the default cache file
                sFilename = "com.telbevik.jassmanaknewsongs_cache.dat";
            }

            saveCache(sFilename);
        }
        else

        // LOAD CACHE
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.LOAD_CACHE")
        ) {
            sFilename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FILENAME");

            if (sFilename == null || sFilename.length() == 0) {
                // Use the default cache file
                sFilename = "com.telbevik.jassmanaknewsongs_cache.dat";
            }

            loadCache(sFilename);
        }
        else

        // SET ITEM
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.SET_ITEM")
        ) {
            // Nothing to do
        }
        else

        // DOWNLOAD
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD")
        ) {
            // The boolean result of `download` is not used here. Clients learn the outcome from
            // the broadcasts that follow.
            download(
                intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI"),
                intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false)
            );
        }
        else

        // DELETE FILE
        if (
            action.equals("com.telbevik.jassmanaknewsongs.AudioCache.action.DELETE")
        ) {
            deleteCachedFile(intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI"));
        }

        // `START_NOT_STICKY` tells Android not to recreate the service after it is killed, unless
        // intents are still pending delivery.
        return Service.START_NOT_STICKY;
    }

}
