/*
 * A plain mutable record for one cached audio item. AudioCacheMap sets its package-private fields
 * directly and copies them field by field to and from its stored format.
 */
package com.meldetec.bacaantahlilmp3;

/**
 * One audio item of the cache: its audio URI, track index, download status, local path, and whether its audio file
 * is stored.
 */
public class CacheItem
{
    /**
     * The download status of an item.
     */
    public enum DownloadStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    } // DownloadStatus

    /**
     * The audio URI of the item.
     */
    final String uri;
    /**
     * The track index of the item.
     */
    int index;
    /**
     * The download status of the item.
     */
    DownloadStatus status=DownloadStatus.NONE;
    /**
     * The local absolute path of the audio file, or an empty string if there is none.
     */
    String path="";
    /**
     * {@code true} if the audio file is stored; {@code false} otherwise.
     */
    boolean downloaded;

    /**
     * @param uri The audio URI of the item.
     */
    CacheItem(String uri)
    {
        this.uri=uri;
    }

    /**
     * @return A new item of no URI, given for the URIs that a cache does not hold.
     */
    public static CacheItem empty()
    {
        // Each call returns a fresh object, so a caller that changes it cannot alter what later
        // misses return.
        return new CacheItem("");
    }

} // CacheItem
