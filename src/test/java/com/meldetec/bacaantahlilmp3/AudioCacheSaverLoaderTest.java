/*
 * Checks the round trip between the in-memory cache and the app's private files through the
 * service's SAVE_CACHE and LOAD_CACHE actions under Robolectric. Each test builds a ServiceHost,
 * changes items directly on its service, sends an action and polls runUntil for a broadcast. It
 * then asserts on the service's state, on its recorded events or on the file itself. Together the
 * tests cover the default filename, a missing file, a file in another format, the order of a save
 * and a load sent together, and the save made on destroy.
 */
package com.meldetec.bacaantahlilmp3;

import static com.meldetec.bacaantahlilmp3.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * Saving and loading the cache through {@link AudioCacheService}, {@link AudioCacheSaver} and
 * {@link AudioCacheLoader}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest
{
    /**
     * An audio URI.
     */
    private static final String ONE="http://127.0.0.1/audio/one.mp3";

    /**
     * Another audio URI.
     */
    private static final String TWO="http://127.0.0.1/audio/two.mp3";

    @Test
    public void savedCacheLoadsIntoANewServiceThatBroadcastsItsChanges() throws Exception
    {
        ServiceHost first=new ServiceHost();
        // ONE gets a full record and TWO only an index and a status, so the load below must bring
        // back both a downloaded and a not-downloaded item.
        first.service.setItemStatusAt(ONE, 1, CacheItem.DownloadStatus.DOWNLOADED);
        first.service.setItemPath(ONE, "/sdcard/one.mp3");
        first.service.setItemDownloaded(ONE, true);
        first.service.setItemStatusAt(TWO, 2, CacheItem.DownloadStatus.ERROR);
        // With no FILENAME extra, the service uses the default name checked below.
        first.send("SAVE_CACHE");
        assertTrue(first.runUntil(() -> first.indexOf("AudioCache.broadcast.SAVED")>=0));
        assertEquals("com.meldetec.bacaantahlilmp3_cache.dat",
                first.first("AudioCache.broadcast.SAVED").getStringExtra(PREFIX+"extra.FILENAME"));
        first.controller.destroy();

        // A second host starts with an empty service, so the items it shows can only have come
        // from the file.
        ServiceHost second=new ServiceHost();
        second.send("LOAD_CACHE");
        assertTrue(second.runUntil(() -> second.indexOf("AudioCache.broadcast.LOADED")>=0));
        AudioCacheService service=second.service;
        assertEquals("com.meldetec.bacaantahlilmp3_cache.dat", service.cacheFileName);
        assertTrue(service.isCached(ONE));
        assertEquals(1, service.getItem(ONE).index);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getItemStatus(ONE));
        assertEquals("/sdcard/one.mp3", service.getItemPath(ONE));
        assertFalse(service.isCached(TWO));
        assertEquals(2, service.getItem(TWO).index);
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItemStatus(TWO));

        // A status set after the load must still turn into a STATUS_CHANGE broadcast naming the
        // URI, so the service goes on listening to the loaded cache.
        service.setItemStatus(TWO, CacheItem.DownloadStatus.READY);
        assertTrue(second.runUntil(() -> second.indexOf("AudioCache.broadcast.STATUS_CHANGE")>=0));
        assertEquals(TWO, second.first("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PREFIX+"extra.FILE"));

    } // savedCacheLoadsIntoANewServiceThatBroadcastsItsChanges()

    @Test
    public void aMissingFileLoadsEmptyAndAFileInAnotherFormatGivesError() throws Exception
    {
        ServiceHost host=new ServiceHost();
        host.send("LOAD_CACHE", "FILENAME", "new.dat");
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.LOADED")>=0));
        assertEquals("new.dat", host.service.cacheFileName);

        try(OutputStream out=host.app.openFileOutput("wrong.dat", 0))
        {
            // readUTF takes the first two bytes, 'n' and 'o', as a length of 28271, longer than
            // the file, so the load fails with an EOFException.
            out.write("not a cache".getBytes());
        } // try
        host.send("LOAD_CACHE", "FILENAME", "wrong.dat");
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.ERROR")>=0));
        // A failed load keeps the filename of the last successful one.
        assertEquals("new.dat", host.service.cacheFileName);

    } // aMissingFileLoadsEmptyAndAFileInAnotherFormatGivesError()

    @Test
    public void aLoadAskedForWhileASaveRunsStartsOnlyOnceSaved() throws Exception
    {
        ServiceHost host=new ServiceHost();
        host.service.setItemIndex(ONE, 5);
        host.send("SAVE_CACHE");
        // The two actions are sent back to back; the ordering assertion and the read-back index 5
        // together show that the load saw the file the save wrote.
        host.send("LOAD_CACHE");
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.LOADED")>=0));
        assertTrue(host.indexOf("AudioCache.broadcast.SAVED")<host.indexOf("AudioCacheLoader"));
        assertEquals(5, host.service.getItem(ONE).index);

    } // aLoadAskedForWhileASaveRunsStartsOnlyOnceSaved()

    @Test
    public void destroyingTheServiceSavesItsCacheToTheFileItWasLoadedFrom() throws Exception
    {
        ServiceHost host=new ServiceHost();
        host.send("LOAD_CACHE", "FILENAME", "kept.dat");
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.LOADED")>=0));
        host.service.setItemIndex(ONE, 4);
        // Destroying the service after a load hands its cache to the saver under the loaded name,
        // kept.dat, which the test then reads back with readFrom.
        host.controller.destroy();
        assertTrue(host.runUntil(() -> host.indexOf("AudioCacheSaver.broadcast.SAVED")>=0));

        try(DataInputStream in=new DataInputStream(host.app.openFileInput("kept.dat")))
        {
            assertEquals(4, AudioCacheMap.readFrom(in).getItem(ONE).index);
        } // try

    } // destroyingTheServiceSavesItsCacheToTheFileItWasLoadedFrom()

} // AudioCacheSaverLoaderTest
