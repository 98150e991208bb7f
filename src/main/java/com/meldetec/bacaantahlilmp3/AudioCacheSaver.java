/*
 * Writes a cache, received as a parcelable intent extra, to the app's private file of the given
 * name on the IntentService worker thread, then broadcasts one result carrying the filename. The
 * bytes are built in memory first. The file is opened only after the cancelled flag, set from
 * onDestroy, has been checked. A cancel before that check therefore leaves the old file as it was.
 */
package com.meldetec.bacaantahlilmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A service that saves an {@link AudioCacheMap} to a file of the app's own, in the background, and broadcasts
 * SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * {@code true} once the service is stopped; a save not yet written then ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
        AudioCacheMap cache=intent.getParcelableExtra("com.meldetec.bacaantahlilmp3.extra.AUDIO_CACHE");
        String action;
        try
        {
            // The cache is written to memory first, so that a cancelled save leaves the file as it was.
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            cache.writeTo(new DataOutputStream(bytes));
            if(cancelled)
                action="com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.CANCELLED";
            else
            {
                // MODE_PRIVATE replaces the file's contents rather than appending to them, so the
                // file ends up holding only this cache.
                try(OutputStream out=openFileOutput(filename, MODE_PRIVATE))
                {
                    bytes.writeTo(out);
                } // try
                // SAVED is set only after try-with-resources has closed the stream, so a failure
                // on close reports ERROR instead.
                action="com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.SAVED";
            } // else
        } // try
        catch(IOException|IllegalArgumentException e)
        {
            // IllegalArgumentException: the filename is not a bare file name.
            action="com.meldetec.bacaantahlilmp3.AudioCacheSaver.broadcast.ERROR";
        } // catch

        Intent result=new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
        sendBroadcast(result);

    } // onHandleIntent()

    @Override
    public void onDestroy()
    {
        // This only affects a save that has not yet reached its cancelled check; a save already
        // writing the file finishes and reports SAVED.
        cancelled=true;
        super.onDestroy();
    }

} // AudioCacheSaver
