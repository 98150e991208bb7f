/*
 * Tests AudioCacheService through a ServiceHost, which binds the service under Robolectric and
 * records its broadcasts; each test builds a fresh host, so no cache state carries over between
 * tests. storedFile writes a small file into the service's directory and marks the URI as
 * downloaded to that path, which gives a test a cached item without any network. The tests check
 * that item state set through the service reads back, that status changes reach both the listener
 * and a broadcast, how download chooses between ALREADY_IN_CACHE and a fresh download, deletion
 * and its error path, and that an AudioCacheMap survives a trip through a parcelled Intent.
 */
package com.meldetec.bacaantahlilmp3;

import static com.meldetec.bacaantahlilmp3.ServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items of the bound service, a download of a file already in the cache, deletion, and the cache in a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * An audio URI.
     */
    private static final String URI="http://127.0.0.1/audio/one.mp3";

    /**
     * @param host The host of the service.
     * @param name The name of the file to make in the cache's directory.
     * @return The file made, held by {@link #URI} as downloaded.
     */
    private static File storedFile(ServiceHost host, String name) throws Exception
    {
        File file=new File(host.service.getDirectory(), name);
        // The parent must exist before the stream opens, both when the cache directory is new and
        // when the name holds a subfolder such as busy/one.mp3.
        file.getParentFile().mkdirs();
        try(FileOutputStream out=new FileOutputStream(file))
        {
            out.write(new byte[]{1, 2, 3});
        } // try
        // These two calls together make the item count as cached: the path alone leaves isCached
        // false, as the first test shows.
        host.service.setItemPath(URI, file.getPath());
        host.service.setItemDownloaded(URI, true);
        return file;

    } // storedFile()

    @Test
    public void itemSetThroughBoundServiceIsReadBackAndItsStatusChangeBroadcastAndHeard() throws Exception
    {
        ServiceHost host=new ServiceHost();
        AudioCacheService service=host.service;
        List<String> heard=new ArrayList<>();
        // The listener runs at once on the calling thread, so heard can be checked without running
        // the looper; it receives only status changes, never path or downloaded changes.
        service.setListener((uri, status) -> heard.add(uri+" "+status));

        // The index given here is kept with the item and read back as getItem(URI).index.
        service.setItemStatusAt(URI, 3, CacheItem.DownloadStatus.READY);
        service.setItemPath(URI, service.getDirectory()+"/x_one.mp3");
        assertTrue(service.hasItem(URI));
        assertFalse(service.isCached(URI));
        service.setItemDownloaded(URI, true);
        assertTrue(service.isCached(URI));
        assertEquals(3, service.getItem(URI).index);
        assertEquals(CacheItem.DownloadStatus.READY, service.getItemStatus(URI));
        // The file name is the last part of the stored path, with the directory dropped.
        assertEquals("x_one.mp3", service.getItemFileName(URI));
        assertEquals(Collections.singletonList(URI+" READY"), heard);

        // Unlike the listener, the broadcast arrives only once the main looper runs, so it has to
        // be awaited through runUntil.
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.STATUS_CHANGE")>=0));
        Intent change=host.first("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra(PREFIX+"extra.STATUS"));
        assertEquals(URI, change.getStringExtra(PREFIX+"extra.FILE"));

        // Each generated path is new, in the directory, and keeps the URI's file name.
        String path=service.generatePath(URI);
        assertTrue(path, path.startsWith(service.getDirectory()+File.separator) && path.endsWith("one.mp3"));
        // A second call on the same URI gives a different path, so each generated path is unique
        // rather than derived from the URI alone.
        assertNotEquals(path, service.generatePath(URI));

        // An unknown URI is answered with defaults (NONE and an empty file name) rather than an
        // exception.
        assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));
        assertEquals(CacheItem.DownloadStatus.NONE, service.getItemStatus("http://127.0.0.1/other.mp3"));
        assertEquals("", service.getItemFileName("http://127.0.0.1/other.mp3"));

    } // itemSetThroughBoundServiceIsReadBackAndItsStatusChangeBroadcastAndHeard()

    @Test
    public void downloadedItemWhoseFileExistsIsAlreadyInCacheAndOneWhoseFileVanishedIsDownloaded() throws Exception
    {
        ServiceHost host=new ServiceHost();
        File file=storedFile(host, "one.mp3");

        // The third argument is echoed back as the AUTOPLAY extra of ALREADY_IN_CACHE.
        assertTrue(host.service.download(URI, false, true));
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.ALREADY_IN_CACHE")>=0));
        assertEquals(CacheItem.DownloadStatus.READY, host.service.getItemStatus(URI));
        // The status is first set to READY and broadcast, and only after that is ALREADY_IN_CACHE
        // sent.
        assertTrue(host.indexOf("AudioCache.broadcast.STATUS_CHANGE")<host.indexOf("AudioCache.broadcast.ALREADY_IN_CACHE"));
        Intent already=host.first("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(PREFIX+"extra.TO_PATH"));
        assertTrue(already.getBooleanExtra(PREFIX+"extra.AUTOPLAY", false));
        // indexOf matches started services by class name, so -1 here means no FileDownloader was
        // started for a file that already exists.
        assertEquals(-1, host.indexOf("FileDownloader"));

        // With the file gone the downloaded flag is stale, and download has to check the file
        // itself and queue a new transfer.
        file.delete();
        assertTrue(host.service.download(URI, false, false));
        assertEquals(CacheItem.DownloadStatus.QUEUED, host.service.getItemStatus(URI));
        // The request is read straight from the shadow without calling runUntil, so the downloader
        // is never actually started here.
        Intent request=shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals(host.service.getItemPath(URI), request.getStringExtra(PREFIX+"extra.TO_PATH"));
        // The new download goes to a freshly generated path rather than reusing the vanished one.
        assertNotEquals(file.getPath(), host.service.getItemPath(URI));

    } // downloadedItemWhoseFileExistsIsAlreadyInCacheAndOneWhoseFileVanishedIsDownloaded()

    @Test
    public void deleteRemovesTheFileOrBroadcastsWhyItCouldNot() throws Exception
    {
        ServiceHost host=new ServiceHost();
        File file=storedFile(host, "one.mp3");

        // deleteItem returns true even when deletion fails (see below); the outcome is reported
        // only by broadcast.
        assertTrue(host.service.deleteItem(URI));
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.DELETED")>=0));
        assertFalse(file.exists());
        assertFalse(host.service.isCached(URI));
        // After deletion the item is no longer cached, yet its status stays READY.
        assertEquals(CacheItem.DownloadStatus.READY, host.service.getItemStatus(URI));
        Intent deleted=host.first("AudioCache.broadcast.DELETED");
        assertEquals(URI, deleted.getStringExtra(PREFIX+"extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX+"extra.TO_PATH"));

        // A folder that is not empty can't be deleted.
        File folder=storedFile(host, "busy/one.mp3").getParentFile();
        host.service.setItemPath(URI, folder.getPath());
        assertTrue(host.service.deleteItem(URI));
        assertTrue(host.runUntil(() -> host.indexOf("AudioCache.broadcast.ERROR")>=0));
        Intent error=host.first("AudioCache.broadcast.ERROR");
        assertEquals("Unable to delete the file "+folder.getPath(), error.getStringExtra(PREFIX+"extra.ERROR_MESSAGE"));
        assertEquals(URI, error.getStringExtra(PREFIX+"extra.FILE"));
        // When deletion fails the item stays cached.
        assertTrue(host.service.isCached(URI));

    } // deleteRemovesTheFileOrBroadcastsWhyItCouldNot()

    @Test
    public void audioCacheMapReadFromAParcelledIntentAnswersAsTheOneWritten()
    {
        AudioCacheMap cache=new AudioCacheMap();
        cache.setItemStatusAt(URI, 2, CacheItem.DownloadStatus.DOWNLOADED);
        cache.setItemPath(URI, "/sdcard/one.mp3");
        cache.setItemDownloaded(URI, true);
        cache.setItemStatus("http://127.0.0.1/two.mp3", CacheItem.DownloadStatus.ERROR);
        Intent intent=new Intent();
        intent.putExtra(PREFIX+"extra.AUDIO_CACHE", cache);

        // The whole Intent is written to and read back from one parcel, the way it would cross
        // processes.
        Parcel parcel=Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received=Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the extras could not rebuild an AudioCacheMap when the extra
        // is read.
        received.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        AudioCacheMap read=(AudioCacheMap)received.getParcelableExtra(PREFIX+"extra.AUDIO_CACHE");
        parcel.recycle();

        // The copy read back is not equal to the original, so the comparison is made item by item
        // below.
        assertNotEquals(cache, read);
        // Comparing the key lists also checks that the items keep their order.
        assertEquals(new ArrayList<>(cache.items.keySet()), new ArrayList<>(read.items.keySet()));
        assertEquals(2, read.getItem(URI).index);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, read.getItemStatus(URI));
        assertEquals("/sdcard/one.mp3", read.getItemPath(URI));
        assertTrue(read.isCached(URI));
        assertEquals(CacheItem.DownloadStatus.ERROR, read.getItemStatus("http://127.0.0.1/two.mp3"));
        assertFalse(read.isCached("http://127.0.0.1/two.mp3"));

    } // audioCacheMapReadFromAParcelledIntentAnswersAsTheOneWritten()

} // AudioCacheServiceTest
