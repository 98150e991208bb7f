/*
 * Fetches one URI per intent over HttpURLConnection on the IntentService worker thread and reports
 * each request through broadcasts that carry the URI. onHandleIntent first checks for an existing
 * file, then checks the HTTP status and content type and announces DOWNLOADING. It copies the body
 * into a .part file and renames that onto the target. Every failure path ends in ERROR or, once
 * onDestroy has set the cancelled flag, in CANCELLED. newBroadcast builds the common intent, and
 * the two broadcast helpers add the path or the message.
 */
package com.meldetec.bacaantahlilmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * A service that downloads the files asked for by {@link AudioCacheService}, one request after another, and
 * broadcasts how each goes: DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.<br><br>
 * <p/>
 * The transfer is written beside the target path and moved there only once complete, so no partial file is left
 * at the target when it fails or is cancelled. Stopping the service cancels the ongoing transfer.
 */
public class FileDownloader extends IntentService
{
    /**
     * {@code true} once the service is stopped; the ongoing transfer then ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI");
        String path=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH");
        boolean autoPlay=intent.getBooleanExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", false);
        File file=new File(path);

        // An existing file is only replaced when asked to; otherwise it is the download.
        if(file.exists() && !intent.getBooleanExtra("com.meldetec.bacaantahlilmp3.extra.OVERWRITE", false))
        {
            // No DOWNLOADING is sent in this case, so a receiver may see DOWNLOADED without one;
            // AUTOPLAY is passed through as it was asked.
            broadcastDownloaded(uri, path, autoPlay);
            return;
        } // if

        // The .part file sits beside the target, so renameTo stays within one directory; a
        // leftover from an earlier run is truncated by the next FileOutputStream.
        File part=new File(path+".part");
        HttpURLConnection connection=null;
        try
        {
            connection=(HttpURLConnection)new URL(uri).openConnection();
            String accept=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.ACCEPT_HEADER");
            if(accept!=null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode performs the request; any status outside 200 to 299, such as 404,
            // ends in ERROR with no file written.
            int code=connection.getResponseCode();
            if(code<200 || code>=300)
            {
                // Returning here still runs the finally block, which disconnects.
                broadcastError(uri, "HTTP "+code+" "+connection.getResponseMessage()+": "+uri);
                return;
            } // if

            // The content type is compared without its parameters, such as the charset.
            String contentType=connection.getContentType();
            // For example, "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a missing type
            // becomes "", which only an empty entry in the list would match.
            contentType=(contentType!=null? contentType.split(";")[0].trim():"");
            ArrayList<String> unacceptable=intent.getStringArrayListExtra("com.meldetec.bacaantahlilmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if(unacceptable!=null)
            {
                for(String mimeType : unacceptable)
                {
                    if(mimeType.equalsIgnoreCase(contentType))
                    {
                        broadcastError(uri, "Unacceptable content type "+contentType+": "+uri);
                        return;
                    } // if
                } // for
            } // if

            // DOWNLOADING is sent only after all the checks have passed, just before the body is
            // read.
            Intent downloading=newBroadcast("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADING", uri);
            downloading.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
            sendBroadcast(downloading);

            try(InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(part))
            {
                byte[] buffer=new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel takes effect after at most
                // one more 8192-byte chunk; a read blocked on the network still waits for data.
                while(!cancelled && (count=in.read(buffer))!=-1)
                    out.write(buffer, 0, count);
            } // try

            // Throwing here routes cancellation through the catch, which deletes the partial file
            // and picks CANCELLED because the flag is set.
            if(cancelled)
                throw new IOException("Cancelled");
            // A false renameTo leaves the target as it was and becomes ERROR through the catch.
            if(!part.renameTo(file))
                throw new IOException("Unable to move the download to "+path);

            broadcastDownloaded(uri, path, autoPlay);
        } // try
        catch(IOException e)
        {
            // The partial file is removed on every failure, including ones before it was created,
            // where delete just returns false.
            part.delete();
            // Any IOException raised after onDestroy is reported as CANCELLED, without its own
            // message.
            if(cancelled)
                sendBroadcast(newBroadcast("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.CANCELLED", uri));
            else
                broadcastError(uri, e.toString());
        } // catch
        finally
        {
            // connection is null only when the URL constructor or openConnection threw.
            if(connection!=null)
                connection.disconnect();
        } // finally

    } // onHandleIntent()

    /**
     * Cancels the ongoing transfer: it stops at its next read.
     */
    @Override
    public void onDestroy()
    {
        cancelled=true;
        super.onDestroy();
    }

    /**
     * @param action The full action of the broadcast.
     * @param uri    The URI of the download.
     * @return A new broadcast of the given action about the download of the given URI.
     */
    private Intent newBroadcast(String action, String uri)
    {
        Intent intent=new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries FROM_URI, so receivers can match it to its request.
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.FROM_URI", uri);
        return intent;

    } // newBroadcast()

    /**
     * Broadcasts that the file of the given URI is at the given path.
     *
     * @param uri      The URI of the download.
     * @param path     The local path of the file.
     * @param autoPlay Whether the file is to be played, as it was asked.
     */
    private void broadcastDownloaded(String uri, String path, boolean autoPlay)
    {
        Intent intent=newBroadcast("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.DOWNLOADED", uri);
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.TO_PATH", path);
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);

    } // broadcastDownloaded()

    /**
     * Broadcasts that the download of the given URI failed.
     *
     * @param uri     The URI of the download.
     * @param message What went wrong.
     */
    private void broadcastError(String uri, String message)
    {
        Intent intent=newBroadcast("com.meldetec.bacaantahlilmp3.FileDownloader.broadcast.ERROR", uri);
        intent.putExtra("com.meldetec.bacaantahlilmp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);

    } // broadcastError()

} // FileDownloader
