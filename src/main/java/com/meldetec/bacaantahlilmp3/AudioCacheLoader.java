/*
 * Reads a stored audio cache on the IntentService worker thread and reports the outcome in one
 * broadcast per request. onHandleIntent takes the FILENAME extra. A missing file becomes an empty
 * cache, and an existing one becomes whatever AudioCacheMap.readFrom returns. It then picks
 * CANCELLED, ERROR or LOADED, in that order of precedence. The cancelled flag, written by
 * onDestroy on the main thread and read on the worker, is the only state shared between the two.
 */
package com.meldetec.bacaantahlilmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A service that loads an {@link AudioCacheMap} from a file of the app's own, written by {@link AudioCacheSaver},
 * in the background, and broadcasts LOADED with the cache, CANCELLED or ERROR, each with the filename.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * {@code true} once the service is stopped; a load not yet broadcast then ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME");
        AudioCacheMap cache=null;
        try
        {
            // A cache never saved yet loads empty, so that the service still takes the filename to save to.
            if(!getFileStreamPath(filename).exists())
                cache=new AudioCacheMap();
            else
            {
                // Buffering matters because readFrom makes many small reads of strings, ints and
                // booleans; try-with-resources closes the file even when readFrom throws.
                try(DataInputStream in=new DataInputStream(new BufferedInputStream(openFileInput(filename))))
                {
                    cache=AudioCacheMap.readFrom(in);
                } // try
            } // else
        } // try
        catch(IOException|IllegalArgumentException e)
        {
            // The cache stays null: the file can't be read or is not a cache.
        } // catch

        Intent result=new Intent();
        // Cancellation wins over the read's outcome, so a cache read in full is still dropped once
        // onDestroy has run.
        if(cancelled)
            result.setAction("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.CANCELLED");
        else if(cache==null)
            result.setAction("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.ERROR");
        else
        {
            result.setAction("com.meldetec.bacaantahlilmp3.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.meldetec.bacaantahlilmp3.extra.AUDIO_CACHE", cache);
        } // else
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes on every outcome, so a receiver can match ERROR and CANCELLED, as well
        // as LOADED, to the request that caused them.
        result.putExtra("com.meldetec.bacaantahlilmp3.extra.FILENAME", filename);
        sendBroadcast(result);

    } // onHandleIntent()

    @Override
    public void onDestroy()
    {
        // This volatile write is seen by the worker at its single check after the read; it does
        // not interrupt a read already in progress.
        cancelled=true;
        super.onDestroy();
    }

} // AudioCacheLoader
