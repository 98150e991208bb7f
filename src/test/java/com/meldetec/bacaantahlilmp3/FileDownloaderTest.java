/*
 * Runs real HTTP transfers through AudioCacheService and FileDownloader. Before each test, a JDK
 * HttpServer starts on the loopback address at a port the system picks; it serves the bodies in
 * files and records each request's Accept header. ServiceHost starts FileDownloader whenever the
 * service asks for it and runs the looper until the expected status is reached. The tests cover
 * two queued downloads finishing one after the other, a 404 and an HTML answer both turning into
 * errors, and a downloader stopped partway through a transfer.
 */
package com.meldetec.bacaantahlilmp3;

import static com.meldetec.bacaantahlilmp3.ServiceHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Downloads through {@link AudioCacheService} and {@link FileDownloader} from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * The bodies served, by path; /page.mp3 is served as text/html, /slow.mp3 a thousand bytes at a time, slowly.
     */
    private final Map<String, byte[]> files=new HashMap<>();

    /**
     * The Accept headers of the requests.
     */
    private final List<String> accepted=new ArrayList<>();

    /**
     * The server.
     */
    private HttpServer server;

    /**
     * The server's root URI.
     */
    private String root;

    @Before
    public void startServer() throws Exception
    {
        files.put("/one.mp3", new byte[20000]);
        Arrays.fill(files.get("/one.mp3"), (byte)1);
        files.put("/two.mp3", "two".getBytes());
        files.put("/page.mp3", "<html></html>".getBytes());
        // 200000 bytes sent in 1000-byte chunks with a 10 ms pause take 200 pauses, about two
        // seconds, which leaves time to see DOWNLOADING and stop the downloader.
        files.put("/slow.mp3", new byte[200000]);
        // Port 0 lets the system choose a free port; the port actually bound is read back into
        // root.
        server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool of threads keeps one slow transfer from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            String path=exchange.getRequestURI().getPath();
            byte[] body=files.get(path);
            // The header is recorded before the 404 check, so requests for missing files are
            // counted too.
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            // A length of -1 sends the 404 with no body.
            if(body==null)
                exchange.sendResponseHeaders(404, -1);
            else
            {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3")? "text/html; charset=utf-8":"audio/mpeg");
                // The body length is known in advance, so the full Content-Length is announced
                // even when the body is written in chunks.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out=exchange.getResponseBody();
                // Every path except /slow.mp3 is sent in a single chunk, so the loop writes once
                // and never pauses.
                int chunk=(path.equals("/slow.mp3")? 1000:body.length);
                for(int offset=0; offset<body.length; offset+=chunk)
                {
                    out.write(body, offset, Math.min(chunk, body.length-offset));
                    out.flush();
                    if(chunk<body.length)
                        pause();
                } // for
            } // else
            exchange.close();
        });
        server.start();
        root="http://127.0.0.1:"+server.getAddress().getPort();

    } // startServer()

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Waits ten milliseconds between two chunks of /slow.mp3.
     */
    private static void pause()
    {
        try
        {
            Thread.sleep(10);
        } // try
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        } // catch

    } // pause()

    @Test
    public void twoFilesDownloadInTurnAndTheirEventsAreRelayed() throws Exception
    {
        ServiceHost host=new ServiceHost();
        String one=root+"/one.mp3", two=root+"/two.mp3";
        List<String> heard=new ArrayList<>();
        host.service.setListener((uri, status) -> heard.add(uri+" "+status));

        // Both downloads are queued before the looper runs; the heard list below shows the second
        // starts only after the first is DOWNLOADED.
        assertTrue(host.service.download(one, false, true));
        assertTrue(host.service.download(two, false, false));
        assertTrue(host.runUntil(() -> host.service.isCached(one) && host.service.isCached(two)));

        assertArrayEquals(files.get("/one.mp3"), Files.readAllBytes(new File(host.service.getItemPath(one)).toPath()));
        assertArrayEquals(files.get("/two.mp3"), Files.readAllBytes(new File(host.service.getItemPath(two)).toPath()));
        assertEquals(Arrays.asList(one+" QUEUED", two+" QUEUED", one+" DOWNLOADING", one+" DOWNLOADED",
                two+" DOWNLOADING", two+" DOWNLOADED"), heard);
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepted);

        Intent downloading=host.first("AudioCache.broadcast.DOWNLOADING");
        assertEquals(one, downloading.getStringExtra(PREFIX+"extra.FROM_URI"));
        assertEquals(host.service.getItemPath(one), downloading.getStringExtra(PREFIX+"extra.TO_PATH"));
        List<Boolean> autoPlay=new ArrayList<>();
        // The AUTOPLAY extras of the DOWNLOADED broadcasts, in order, are the third arguments
        // given to download: true for one, false for two.
        for(Intent event : host.events)
            if((PREFIX+"AudioCache.broadcast.DOWNLOADED").equals(event.getAction()))
                autoPlay.add(event.getBooleanExtra(PREFIX+"extra.AUTOPLAY", false));
        assertEquals(Arrays.asList(true, false), autoPlay);

    } // twoFilesDownloadInTurnAndTheirEventsAreRelayed()

    @Test
    public void notFoundAndHtmlAnswersTurnTheItemsErrorWithTheirMessage() throws Exception
    {
        ServiceHost host=new ServiceHost();
        String missing=root+"/missing.mp3", page=root+"/page.mp3";

        // The return values are not checked; only the resulting statuses and broadcasts are.
        host.service.download(missing, false, false);
        host.service.download(page, false, false);
        assertTrue(host.runUntil(() -> host.service.getItemStatus(missing)==CacheItem.DownloadStatus.ERROR
                && host.service.getItemStatus(page)==CacheItem.DownloadStatus.ERROR));

        List<String> messages=new ArrayList<>();
        for(Intent event : host.events)
            if((PREFIX+"AudioCache.broadcast.ERROR").equals(event.getAction()))
                messages.add(event.getStringExtra(PREFIX+"extra.FILE")+" "+event.getStringExtra(PREFIX+"extra.ERROR_MESSAGE"));
        assertEquals(2, messages.size());
        // The error messages arrive in the order the downloads were queued, missing first.
        assertTrue(messages.get(0), messages.get(0).startsWith(missing+" HTTP 404"));
        // The page is rejected for its Content-Type even though the server answered 200.
        assertTrue(messages.get(1), messages.get(1).startsWith(page+" Unacceptable content type text/html"));
        assertFalse(host.service.isCached(missing));
        // No file is left at the path of the rejected download.
        assertFalse(new File(host.service.getItemPath(page)).exists());

    } // notFoundAndHtmlAnswersTurnTheItemsErrorWithTheirMessage()

    @Test
    public void stoppingTheDownloaderDuringATransferTurnsTheItemCancelled() throws Exception
    {
        ServiceHost host=new ServiceHost();
        String slow=root+"/slow.mp3";

        host.service.download(slow, false, false);
        assertTrue(host.runUntil(() -> host.service.getItemStatus(slow)==CacheItem.DownloadStatus.DOWNLOADING));
        // runUntil built and kept the downloader's controller in workers, so destroying it here
        // stops the running transfer.
        host.workers.get(FileDownloader.class.getName()).destroy();
        assertTrue(host.runUntil(() -> host.service.getItemStatus(slow)==CacheItem.DownloadStatus.CANCELLED));
        assertFalse(host.service.isCached(slow));
        // Cancelling leaves no partial file behind.
        assertFalse(new File(host.service.getItemPath(slow)).exists());

    } // stoppingTheDownloaderDuringATransferTurnsTheItemCancelled()

} // FileDownloaderTest
