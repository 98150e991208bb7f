package com.meldetec.bacaantahlilmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A bound service that manages the caching of audio files. It loads and saves the cache (each cache is identified by a
 * filename), starts {@link FileDownloader} for the audio files that need to be downloaded, and deletes stored files.<br><br>
 * <p/>
 * Requests can be made either directly through a bound reference or by sending intents with the service's actions.
 * Events broadcasted by {@link FileDownloader}, {@link AudioCacheSaver} and {@link AudioCacheLoader} are received
 * here, applied to the cache and broadcasted again.
 */
public class AudioCacheService extends Service implements CacheManager
{
    /**
     * The audio cache listener to respond to any status updates to the individual audio items in {@link #cache}.
     * Only one can be set at a time, by calling {@link #setListener(CacheManager.CacheListener)}.
     */
    private CacheManager.CacheListener listener;

    /**
     * The current filename used during the save. This will be set through {@link #saveCache(String)}.<br><br>
     * <p/>
     * This field is cleared when the save is complete. A save to the same filename is ignored while this field
     * holds it.
     */
    private String savingFileName;
    /**
     * {@code true} if there is an ongoing save; {@code false} otherwise.
     */
    private boolean saving;
    /**
     * The {@link AudioCacheSaverReceiver} used.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The current filename used during the load. This will be set through {@link #loadCache(String)}.<br><br>
     * <p/>
     * This field is cleared when the load is complete. A load of the same filename is ignored while this field
     * holds it.
     */
    private String loadingFileName;
    /**
     * {@code true} if there is an ongoing load; {@code false} otherwise.
     */
    private boolean loading;
    /**
     * The {@link AudioCacheLoaderReceiver} used.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The {@link FileDownloaderReceiver} used.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The filename of the most recently loaded cache. The cache is saved to this file when the service is destroyed.
     */
    String cacheFileName="";

    /**
     * A cache filename waiting to be loaded once the ongoing save has finished.
     */
    String pendingLoadFileName="";

    /**
     * The audio cache backing this service.
     */
    CacheManager cache=new AudioCacheMap();

    /**
     * Handler bound to the thread that created the service.
     */
    private final Handler handler=new Handler();

    @Override
    public final CacheItem getItem(String uri)
    {
        // The cache is set to null in onDestroy. Delegating methods therefore return a neutral
        // value (empty item, empty string, false or NONE) instead of throwing.
        return (cache!=null? cache.getItem(uri):CacheItem.empty());
    }

    /**
     * Convenience function to get the audio cache's directory.
     *
     * @return The audio cache's directory, or an empty string if there is no cache.
     */
    @Override
    public final String getDirectory()
    {
        return (cache!=null? cache.getDirectory():"");
    }

    @Override
    public final void setListener(CacheManager.CacheListener listener)
    {
        // Only one listener is kept, and a new one replaces the old. Passing null stops
        // forwarding, but STATUS_CHANGE broadcasts continue.
        this.listener=listener;
    }

    /**
     * Convenience function to set the track index of an item in the audio cache.
     *
     * @param uri   The audio URI of the item.
     * @param index The track index of the item.
     */
    @Override
    public final void setItemIndex(String uri, int index)
    {
        if(cache!=null)
            cache.setItemIndex(uri, index);

    } // setItemIndex()

    /**
     * Convenience function to update the status of the specific audio URI item at the given index in the audio cache.
     *
     * @param uri    The audio URI of the item to set.
     * @param index  The expected track item index to set.
     * @param status The status {@link CacheItem.DownloadStatus} of the item to set.
     */
    @Override
    public final void setItemStatusAt(String uri, int index, CacheItem.DownloadStatus status)
    {
        if(cache!=null)
            cache.setItemStatusAt(uri, index, status);

    } // setItemStatusAt()

    @Override
    public final void setItemStatus(String uri, CacheItem.DownloadStatus status)
    {
        if(cache!=null)
            cache.setItemStatus(uri, status);

    } // setItemStatus()

    /**
     * Convenience function to set the local path of the specific audio URI item in the cache.
     *
     * @param uri  The audio URI of the {@link CacheItem} to find.
     * @param path The local absolute path hosting the audio item.
     */
    @Override
    public final void setItemPath(String uri, String path)
    {
        if(cache!=null)
            cache.setItemPath(uri, path);

    } // setItemPath()

    /**
     * Convenience function to set whether the specific audio URI item in the cache is downloaded.
     *
     * @param uri        The audio URI of the {@link CacheItem} to find.
     * @param downloaded {@code true} to set that the item is downloaded; {@code false} otherwise.
     */
    @Override
    public final void setItemDownloaded(String uri, boolean downloaded)
    {
        if(cache!=null)
            cache.setItemDownloaded(uri, downloaded);

    } // setItemDownloaded()

    /**
     * Convenience function to initiate the download of the given URI request. The file will be stored in the
     * directory determined by {@link #getDirectory()}.<br><br>
     * <p/>
     * If {@code overwrite} is {@code false} and the file is already cached and stored, the item is set to
     * {@link CacheItem.DownloadStatus#READY} and an "already in cache" event is broadcasted. Otherwise a download is
     * started through {@link FileDownloader}, but only if {@link NetworkUtil#isOnline()} is {@code true}.
     *
     * @param uri       The valid full URI request of the audio file to download.
     * @param overwrite {@code true} to download even if a stored file exists; {@code false} otherwise.
     * @param autoPlay  {@code true} to immediately autoplay the downloaded file or the existing file;
     *                  {@code false} otherwise.
     * @return {@code true} if the file is already in the cache or the download is initiated; {@code false} otherwise.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay)
    {
        if(cache!=null && uri!=null && uri.length()>0)
        {
            // With overwrite false, a cached item whose file has vanished from disk does not
            // report ready. It falls through to a fresh download.
            if(!overwrite && cache.isCached(uri))
            {
                String path=cache.getItemPath(uri);
                if(new File(path).exists())
                {
                    // The status is set before the broadcast, so STATUS_CHANGE from the cache
                    // listener is sent ahead of ALREADY_IN_CACHE.
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.READY);

                    Intent intent=new Intent();
                    intent.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
                    intent.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
                    intent.putExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                } // if
            } // if

            // When offline, the method returns false and leaves the item's status untouched.
            if(NetworkUtil.isOnline())
            {
                // Start downloading the file.
                cache.setItemStatus(uri, CacheItem.DownloadStatus.QUEUED);

                // Make sure the folder exists.
                new File(cache.getDirectory()).mkdirs();

                // A new path is generated on every download and replaces any path stored for the
                // item.
                String path=cache.generatePath(uri);
                cache.setItemPath(uri, path);

                // Start the file download service.
                Intent request=new Intent(this, FileDownloader.class);
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", cache.getItemPath(uri));
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.ACCEPT_HEADER", "audio/*");
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", autoPlay);
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.OVERWRITE", false);

                // text/html is the only content type passed to the downloader as unacceptable.
                ArrayList<String> contentTypes=new ArrayList<>();
                contentTypes.add("text/html");
                request.putStringArrayListExtra("com.meldetec.bacaantahlilmp3.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);
                // The request returns immediately. Progress and results come back through
                // FileDownloaderReceiver.
                startService(request);

                // True means the download was requested, not that it succeeded.
                return true;
            } // if
        } // if

        return false;

    } // download()

    /**
     * Convenience function to broadcast an error without a message.
     */
    final void broadcastError()
    {
        Intent intent=new Intent();
        intent.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, so receivers cannot tie this error to a particular item.
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.FILE", "");
        sendBroadcast(intent);

    } // broadcastError()

    /**
     * Convenience function to broadcast a status changed event.
     *
     * @param uri    The item audio URI which is being modified.
     * @param status The new {@link CacheItem.DownloadStatus} of the audio file.
     */
    final void broadcastStatus(String uri, CacheItem.DownloadStatus status)
    {
        Intent intent=new Intent();
        intent.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels by its enum name, so receivers must map it back with valueOf.
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.FILE", uri);
        sendBroadcast(intent);

    } // broadcastStatus()

    @Override
    public final boolean hasItem(String uri)
    {
        return (cache!=null? cache.hasItem(uri):false);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return (cache!=null? cache.isCached(uri):false);
    }

    @Override
    public final CacheItem.DownloadStatus getItemStatus(String uri)
    {
        return (cache!=null? cache.getItemStatus(uri):CacheItem.DownloadStatus.NONE);
    }

    @Override
    public final String getItemPath(String uri)
    {
        return (cache!=null? cache.getItemPath(uri):"");
    }

    @Override
    public final String getItemFileName(String uri)
    {
        return (cache!=null? cache.getItemFileName(uri):"");
    }

    @Override
    public final String generatePath(String uri)
    {
        return (cache!=null? cache.generatePath(uri):"");
    }

    /**
     * Saves the cache in a background thread through {@link AudioCacheSaver}.<br><br>
     * <p/>
     * The call is ignored if {@code filename} is {@code null} or empty, if there is no cache, or if the same
     * filename is already being saved.
     *
     * @param filename The filename to store the current audio cache in.
     */
    final void saveCache(String filename)
    {
        // Ignore the save if it's busy with the same file.
        if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFileName))
        {
            // Start the saver.
            Intent request=new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap. The field is typed CacheManager,
            // but only an AudioCacheMap can be handed to the saver, and the loader result is cast
            // the same way.
            request.putExtra("com.meldetec.bacaantahlilmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            request.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
            saving=true;
            // Set before the saver starts, because the saver's result broadcasts are matched
            // against this name. A save to a different filename while one is running replaces it,
            // so only the latest save's result is acted on.
            savingFileName=filename;
            startService(request);
        } // if

    } // saveCache()

    /**
     * Loads the cache in a background thread from a file through {@link AudioCacheLoader}.<br><br>
     * <p/>
     * The call is ignored if {@code filename} is {@code null} or empty, if there is no cache, or if the same
     * filename is already being loaded.
     *
     * @param filename The filename to load the audio cache from.
     */
    final void loadCache(String filename)
    {
        // Ignore if the filename given is invalid.
        if(filename!=null && filename.length()>0)
        {
            // While a save runs, the load waits for it: the saver receiver starts it.
            if(saving)
                pendingLoadFileName=filename;

            // Like in save, ignore the load if it's busy with the same file.
            else if(cache!=null && !filename.equals(loadingFileName))
            {
                Intent request=new Intent(this, AudioCacheLoader.class);
                request.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
                loading=true;
                // Same rule as saving: loader results whose FILENAME differs from this value are
                // ignored by AudioCacheLoaderReceiver.
                loadingFileName=filename;
                startService(request);

                // At this point, since this filename is about to be loaded, clear it from the pending load.
                if(filename.equals(pendingLoadFileName))
                    pendingLoadFileName="";

            } // if

        } // if

    } // loadCache()

    /**
     * Convenience function to delete the stored file of a cached audio URI and mark the item as not downloaded.
     * A "deleted" event or an error is broadcasted once the file deletion has finished.
     *
     * @param uri The full URI request of the audio file to delete.
     * @return {@code true} if the item is in the cache and the deletion was handled; {@code false} otherwise.
     */
    public final boolean deleteItem(final String uri)
    {
        // Returns false with no change when the cache is gone or the URI is null or empty. The
        // stored file is local, so it is deleted whether or not the device is online.
        if(cache==null || uri==null || uri.length()<=0)
            return false;

        // Delete it only if it exists in the cache.
        else if(cache.isCached(uri))
        {
            final String path=cache.getItemPath(uri);
            // With no stored path, the item is left unchanged, yet the method still returns true.
            if(path!=null && path.length()>0)
            {
                // If the file is already gone, the item is marked not downloaded immediately and
                // no DELETED broadcast is sent.
                if(new File(path).exists())
                {
                    // The callback reads the cache field when it fires, not when deleteItem runs,
                    // so it updates whichever cache is current at that time.
                    FileDeleter deleter=new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean deleted)
                        {
                            // Success.
                            if(deleted)
                            {
                                cache.setItemDownloaded(uri, false);
                                // After deletion the status becomes READY, not NONE, matching the
                                // branch for a file that is already missing.
                                cache.setItemStatus(uri, CacheItem.DownloadStatus.READY);

                                Intent broadcast=new Intent();
                                broadcast.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
                                broadcast.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
                                sendBroadcast(broadcast);
                            } // if

                            // Error.
                            else
                            {
                                // The stored path is formatted into the error message.
                                String errorMessage=getString(R.string.unable_to_delete_file, path);
                                Intent broadcast=new Intent();
                                broadcast.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.meldetec.bacaantahlilmp3.extra.ERROR_MESSAGE", errorMessage);
                                broadcast.putExtra("com.meldetec.bacaantahlilmp3.extra.FILE", uri);
                                sendBroadcast(broadcast);
                            } // else

                        } // onDeleted()

                    }); // FileDeleter.DeleteCallback()
                    // The deletion finishes after deleteItem has already returned true. Success or
                    // failure arrives only as a DELETED or ERROR broadcast.
                    deleter.execute(path);
                } // if
                else
                {
                    cache.setItemDownloaded(uri, false);
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.READY);
                } // else

            } // if

            // True means the item is cached and was handled, not that a file was removed.
            return true;
        } // if

        return false;

    } // deleteItem()

    /**
     * Convenience function to broadcast that the current save or load has been cancelled.
     *
     * @param filename The cache file that was being saved or loaded.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent=new Intent();
        intent.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
        sendBroadcast(intent);

    } // broadcastCancelled()

    // Service lifecycle:

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // Set up the cache and its status listener.
        if(cache==null || cache==AudioCacheMap.EMPTY)
            cache=new AudioCacheMap();

        // Every status change is broadcast as STATUS_CHANGE first and then forwarded to the bound
        // listener, if any. A cache installed by the loader needs this listener attached again.
        cache.setListener(new CacheManager.CacheListener()
        {
            @Override
            public final void onStatusChanged(String uri, CacheItem.DownloadStatus status)
            {
                broadcastStatus(uri, status);
                if(listener!=null)
                    listener.onStatusChanged(uri, status);
            } // onStatusChanged()
        });

        // File downloader.
        if(downloaderReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if(downloaderReceiver!=null)
                registerReceiver(downloaderReceiver, filter);

        } // if

        // Cache saver.
        if(saverReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if(saverReceiver!=null)
            {
                registerReceiver(saverReceiver, filter);
                // The flags are reset only when the receiver is newly registered.
                saving=false;
                savingFileName="";
            } // if

        } // if

        // Cache loader.
        if(loaderReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null)
            {
                registerReceiver(loaderReceiver, filter);
                loading=false;
                loadingFileName="";
            } // if

        } // if

    } // onCreate()

    @Override
    public void onDestroy()
    {
        // All receivers are unregistered before the final save, so the outcome of that save is
        // never handled by this service.
        if(downloaderReceiver!=null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        } // if

        if(saverReceiver!=null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver=null;
            saving=false;
            // Cleared before the final save below so that save is not dropped as a repeat of an
            // ongoing save to the same filename.
            savingFileName="";
        } // if

        if(loaderReceiver!=null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loading=false;
            // The final save uses cacheFileName, which stays empty until a load succeeds. With no
            // successful load, nothing is saved on destroy.
            loadingFileName="";
        } // if

        // Save the cache to the file it was loaded from.
        saveCache(cacheFileName);

        // Remove any listeners.
        if(cache!=null)
            cache.setListener(null);
        // This must stay after the final saveCache call, which does nothing once cache is null.
        // From here on, every delegating accessor returns its fallback value.
        cache=null;

    } // onDestroy()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An action must be set on every start intent, because equals is called on it directly.
        String action=intent.getAction();

        // Load the cache from a file.
        if(action.equals("com.meldetec.bacaantahlilmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
            if(filename==null || filename.length()==0)
                filename="com.meldetec.bacaantahlilmp3_cache.dat";
            loadCache(filename);
        } // if

        // Save the cache to a file.
        else if(action.equals("com.meldetec.bacaantahlilmp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
            if(filename==null || filename.length()==0)
                filename="com.meldetec.bacaantahlilmp3_cache.dat";
            saveCache(filename);
        } // if

        // Setting an item is not handled here.
        else if(action.equals("com.meldetec.bacaantahlilmp3.AudioCache.action.SET_ITEM"))
        {

        } // else if

        // Download a file.
        else if(action.equals("com.meldetec.bacaantahlilmp3.AudioCache.action.DOWNLOAD"))
        {
            String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.meldetec.bacaantahlilmp3.extra.OVERWRITE", false);
            boolean autoPlay=intent.getBooleanExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", false);
            // The return value is ignored, so a refused download (offline, empty URI) produces no
            // broadcast.
            download(uri, overwrite, autoPlay);

        } // else if

        // Delete a file.
        else if(action.equals("com.meldetec.bacaantahlilmp3.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI"));
        } // else if

        // After the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receiver to receive any broadcasts from the {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            // Downloading.
            if("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
                // Events for URIs not in the current cache are ignored.
                if(uri!=null && uri.length()>0 && cache.hasItem(uri))
                {
                    String path=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);

                    // Send a broadcast to signal the status.
                    Intent msg=new Intent();
                    msg.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.DOWNLOADING");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
                    sendBroadcast(msg);
                } // if

            } // if

            // Downloaded.
            if("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
                if(uri!=null && uri.length()>0 && cache.hasItem(uri))
                {
                    String path=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH");
                    // Downloaded is set before the status, so a listener reacting to DOWNLOADED
                    // already sees the item as downloaded.
                    cache.setItemDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);

                    // AUTOPLAY is relayed from the downloader's broadcast and defaults to false.
                    boolean autoPlay=intent.getBooleanExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", false);

                    // Send a broadcast to signal the status.
                    Intent msg=new Intent();
                    msg.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.DOWNLOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(msg);
                } // if

            } // if

            // Cancelled.
            else if("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
                // A cancelled download only changes the status. STATUS_CHANGE is the only event
                // sent for it.
                if(uri!=null && uri.length()>0 && cache.hasItem(uri))
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.CANCELLED);

            } // else if

            // Errors.
            else if("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
                if(uri!=null && uri.length()>0 && cache.hasItem(uri))
                {
                    cache.setItemStatus(uri, CacheItem.DownloadStatus.ERROR);

                    final String errorMessage=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.ERROR_MESSAGE");
                    if(errorMessage!=null && errorMessage.length()>0)
                    {
                        Intent msg=new Intent();
                        msg.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.meldetec.bacaantahlilmp3.extra.ERROR_MESSAGE", errorMessage);
                        msg.putExtra("com.meldetec.bacaantahlilmp3.extra.FILE", uri);
                        sendBroadcast(msg);
                    } // if
                    else
                        broadcastError();
                } // if

            } // else if

        } // onReceive()

    } // FileDownloaderReceiver

    /**
     * Receiver for the results of {@link AudioCacheLoader}. A loaded cache replaces the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action=intent.getAction();

            // Cache has been loaded.
            if("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                // A result for any filename other than the one being loaded is dropped, so a
                // superseded load cannot replace the cache.
                if(filename!=null && filename.equals(loadingFileName))
                {
                    // Update the cache, along with its filename.
                    cacheFileName=filename;
                    // The loaded cache replaces the current one entirely. Downloader events for a
                    // URI then update this cache only if it also holds that item, because
                    // FileDownloaderReceiver checks hasItem first.
                    cache=(AudioCacheMap)intent.getParcelableExtra("com.meldetec.bacaantahlilmp3.extra.AUDIO_CACHE");

                    // If the loaded file was pending, clear the pending load.
                    if(filename.equals(pendingLoadFileName))
                        pendingLoadFileName="";

                    // Apply the status listener to the new cache.
                    cache.setListener(new CacheManager.CacheListener()
                    {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.DownloadStatus status)
                        {
                            broadcastStatus(uri, status);
                            if(listener!=null)
                                listener.onStatusChanged(uri, status);
                        } // onStatusChanged()
                    });

                    // Notify the subscribers.
                    Intent msg=new Intent();
                    // Sent only after the new cache has its listener, so subscribers reacting to
                    // LOADED already receive status changes from it.
                    msg.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
                    sendBroadcast(msg);

                    loading=false;
                    loadingFileName="";
                } // if

            } // if

            // Load has been cancelled.
            else if("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loading=false;
                    loadingFileName="";

                } // if

            } // else if

            // Error.
            else if("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loading=false;
                    loadingFileName="";

                } // if

            } // else if

        } // onReceive()

    } // AudioCacheLoaderReceiver

    /**
     * Receiver for the results of {@link AudioCacheSaver}. Once a save has finished, any pending load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action=intent.getAction();

            // Cache has been saved.
            if("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                // Saver results for other filenames are ignored, as with the loader.
                if(filename!=null && filename.equals(savingFileName))
                {
                    // Notify the subscribers.
                    Intent msg=new Intent();
                    msg.setAction("com.meldetec.bacaantahlilmp3.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
                    sendBroadcast(msg);
                    saving=false;
                    savingFileName="";

                    // If a load is pending, start it now.
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0)
                    {
                        // The pending load starts only after the save has finished, whether it was
                        // saved, cancelled or failed.
                        loadCache(pendingLoadFileName);
                        // Cleared even when loadCache ignored the request (for example, that file
                        // was already loading), so a pending load is tried only once.
                        pendingLoadFileName="";
                    } // if

                } // if

            } // if

            // Save has been cancelled.
            else if("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    saving=false;
                    savingFileName="";

                    // If a load is pending, start it now.
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName="";
                    } // if

                } // if

            } // else if

            // Error.
            else if("com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName))
                {
                    broadcastError();
                    saving=false;
                    savingFileName="";

                    // If a load is pending, start it now.
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName="";
                    } // if

                } // if

            } // else if

        } // onReceive()

    } // AudioCacheSaverReceiver

} // AudioCacheService
