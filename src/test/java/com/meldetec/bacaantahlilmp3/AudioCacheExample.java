/*
 * Drives AudioCacheService through a command line of actions under Robolectric and prints what
 * happens. run splits the actions property into words and pairs each action with the word after
 * it, unless that word is itself an action. It sends the action through the host, then waits with
 * runUntil for a condition that marks its end. That is a result broadcast for the cache actions, a
 * status other than QUEUED or DOWNLOADING for a download, and the item no longer cached, or an
 * error, for a delete. receivedSince looks only at events recorded after the action was sent, so
 * earlier broadcasts never end a later action.
 */
package com.meldetec.bacaantahlilmp3;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's example, run by {@code mvn -q test -Dtest=AudioCacheExample -Dactions="..."}: {@link ServiceHost}
 * runs {@link AudioCacheService} under Robolectric as Android would, and the service is sent the actions of the
 * property {@code actions} in their order, each once the one before has ended: LOAD_CACHE and SAVE_CACHE, each with
 * an optional filename, DOWNLOAD and DELETE, each with a URI. Every broadcast of the service is printed with its
 * extras; at the end, the status and path of each URI, then the service is destroyed, which saves the loaded cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    /**
     * The actions understood.
     */
    private static final List<String> ACTIONS=Arrays.asList("LOAD_CACHE", "SAVE_CACHE", "DOWNLOAD", "DELETE");

    /**
     * The host of the service.
     */
    private final ServiceHost host=new ServiceHost();

    @Test
    public void run() throws Exception
    {
        host.verbose=true;
        // With no property, the split gives one empty word, which falls through to the
        // IllegalArgumentException below.
        String[] words=System.getProperty("actions", "").trim().split("\\s+");
        List<String> uris=new ArrayList<>();
        for(int i=0; i<words.length; i++)
        {
            String action=words[i];
            String argument=(i+1<words.length && !ACTIONS.contains(words[i+1])? words[++i]:null);
            int before=host.events.size();
            System.out.println("> "+action+(argument!=null? " "+argument:""));
            BooleanSupplier ended;
            if(action.equals("LOAD_CACHE") || action.equals("SAVE_CACHE"))
            {
                host.send(action, "FILENAME", argument);
                ended=() -> receivedSince(before, "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                        "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR");
            } // if
            else if(action.equals("DOWNLOAD") && argument!=null)
            {
                uris.add(argument);
                host.send(action, "FROM_URI", argument);
                // Any status other than QUEUED and DOWNLOADING ends the wait, so DOWNLOADED,
                // CANCELLED and ERROR all do.
                ended=() -> host.service.getItemStatus(argument)!=CacheItem.DownloadStatus.QUEUED
                        && host.service.getItemStatus(argument)!=CacheItem.DownloadStatus.DOWNLOADING;
            } // else if
            else if(action.equals("DELETE") && argument!=null)
            {
                host.send(action, "FROM_URI", argument);
                ended=() -> !host.service.isCached(argument) || receivedSince(before, "AudioCache.broadcast.ERROR");
            } // else if
            else
                throw new IllegalArgumentException("Expected LOAD_CACHE [file], SAVE_CACHE [file], DOWNLOAD uri or DELETE uri, not "+action);

            if(!host.runUntil(ended))
                System.out.println("(no end of "+action+" within "+ServiceHost.TIMEOUT/1000+" s)");
        } // for

        for(String uri : uris)
            System.out.println(uri+": "+host.service.getItemStatus(uri)+" "+host.service.getItemPath(uri));

        // The service saves a loaded cache when destroyed, once its receivers are gone: the saver tells of it.
        String loaded=host.service.cacheFileName;
        int before=host.events.size();
        host.controller.destroy();
        // With an empty name, nothing is awaited or printed.
        if(loaded.length()>0 && host.runUntil(() -> receivedSince(before, "AudioCacheSaver.broadcast.SAVED")))
            System.out.println("> destroyed, the cache saved to "+loaded);

    } // run()

    /**
     * @param before  The number of events before the action was sent.
     * @param actions Broadcast actions without their prefix.
     * @return {@code true} if one of them was received since; {@code false} otherwise.
     */
    private boolean receivedSince(int before, String... actions)
    {
        // subList covers only the events from before onward, and the nested loops return on the
        // first match of any listed action.
        for(Intent event : host.events.subList(before, host.events.size()))
            for(String action : actions)
                if((ServiceHost.PREFIX+action).equals(event.getAction()))
                    return true;

        return false;

    } // receivedSince()

} // AudioCacheExample
