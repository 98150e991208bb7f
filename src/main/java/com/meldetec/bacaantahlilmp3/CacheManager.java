package com.meldetec.bacaantahlilmp3;

/**
 * The operations on a cache of audio items, each item identified by its audio URI.
 */
public interface CacheManager
{
    /**
     * Listener to the status changes of the items in a cache.
     */
    interface CacheListener
    {
        /**
         * Called every time the status of an item is set.
         *
         * @param uri    The audio URI of the item.
         * @param status The new {@link CacheItem.DownloadStatus} of the item.
         */
        void onStatusChanged(String uri, CacheItem.DownloadStatus status);

    } // CacheListener

    /**
     * Gets the item of the given audio URI.
     *
     * @param uri The audio URI of the item.
     * @return The item, or {@link CacheItem#empty()} if the cache does not hold it.
     */
    CacheItem getItem(String uri);

    /**
     * Gets the directory where the audio files of the cache are stored.
     *
     * @return The absolute path of the directory.
     */
    String getDirectory();

    /**
     * Sets the only listener to the status changes of the items.
     *
     * @param listener The listener, or {@code null} to remove it.
     */
    void setListener(CacheListener listener);

    /**
     * Sets the track index of an item, adding the item if the cache does not hold it.
     *
     * @param uri   The audio URI of the item.
     * @param index The track index of the item.
     */
    void setItemIndex(String uri, int index);

    /**
     * Sets the track index and the status of an item, adding the item if the cache does not hold it.
     *
     * @param uri    The audio URI of the item.
     * @param index  The track index of the item.
     * @param status The status of the item.
     */
    void setItemStatusAt(String uri, int index, CacheItem.DownloadStatus status);

    /**
     * Sets the status of an item, adding the item if the cache does not hold it.
     *
     * @param uri    The audio URI of the item.
     * @param status The status of the item.
     */
    void setItemStatus(String uri, CacheItem.DownloadStatus status);

    /**
     * Sets the local path of an item, adding the item if the cache does not hold it.
     *
     * @param uri  The audio URI of the item.
     * @param path The local absolute path of the audio file.
     */
    void setItemPath(String uri, String path);

    /**
     * Sets whether an item is downloaded, adding the item if the cache does not hold it.
     *
     * @param uri        The audio URI of the item.
     * @param downloaded {@code true} if the audio file is stored; {@code false} otherwise.
     */
    void setItemDownloaded(String uri, boolean downloaded);

    /**
     * @param uri The audio URI of the item.
     * @return {@code true} if the cache holds the item; {@code false} otherwise.
     */
    boolean hasItem(String uri);

    /**
     * @param uri The audio URI of the item.
     * @return {@code true} if the cache holds the item and it is downloaded; {@code false} otherwise.
     */
    boolean isCached(String uri);

    /**
     * @param uri The audio URI of the item.
     * @return The status of the item, or {@link CacheItem.DownloadStatus#NONE} if the cache does not hold it.
     */
    CacheItem.DownloadStatus getItemStatus(String uri);

    /**
     * @param uri The audio URI of the item.
     * @return The local path of the item, or an empty string if there is none.
     */
    String getItemPath(String uri);

    /**
     * @param uri The audio URI of the item.
     * @return The file name of the item's local path, or an empty string if there is none.
     */
    String getItemFileName(String uri);

    /**
     * Generates a new path inside {@link #getDirectory()} to store the audio file of the given URI.
     *
     * @param uri The audio URI.
     * @return The new absolute path, whose file name keeps the one of the URI.
     */
    String generatePath(String uri);

} // CacheManager
