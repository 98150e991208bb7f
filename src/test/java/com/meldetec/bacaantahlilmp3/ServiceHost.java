/*
 * Stands in for Android so tests can drive AudioCacheService; a host is made once per test. The
 * constructor registers the receiver before creating the service, so even the earliest broadcasts
 * are caught, and it binds by calling onBind directly and unwrapping the LocalBinder. Time moves
 * forward only in runUntil, which hands each started-service request to a controller, idles the
 * main looper to deliver broadcasts, and polls the condition. Service starts and received
 * broadcasts go into one shared list, events, in the order they happened; indexOf and first look
 * events up by name.
 */
package com.meldetec.bacaantahlilmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for {@link AudioCacheService} under Robolectric, which leaves it out: creates and binds the
 * service, starts each service that it names with startService as Android would (a running one gets the new intent),
 * runs the main looper so that broadcasts arrive, and records the services started and the broadcasts received.
 */
final class ServiceHost
{
    /**
     * The prefix of every action and extra name.
     */
    static final String PREFIX="com.meldetec.bacaantahlilmp3.";

    /**
     * How long {@link #runUntil(BooleanSupplier)} waits at the most, in milliseconds.
     */
    static final long TIMEOUT=30000;

    /**
     * The application that Robolectric runs.
     */
    final Application app=RuntimeEnvironment.getApplication();

    /**
     * The intents of the services started and the broadcasts received, in the order they happened.
     */
    final List<Intent> events=new ArrayList<>();

    /**
     * The services started for {@link #service}, by class name.
     */
    final Map<String, ServiceController<? extends Service>> workers=new HashMap<>();

    /**
     * The controller of the service.
     */
    final ServiceController<AudioCacheService> controller;

    /**
     * The service, as a bound client gets it.
     */
    final AudioCacheService service;

    /**
     * {@code true} to print each event as it happens.
     */
    boolean verbose;

    /**
     * The last start id given.
     */
    private int startId;

    /**
     * Registers for the service's broadcasts and the saver's SAVED (the only word of the save on destroy), then
     * creates and binds the service.
     */
    @SuppressWarnings("unchecked")
    ServiceHost()
    {
        // The saver's SAVED action starts the filter, and every service broadcast action is added
        // to it.
        IntentFilter filter=new IntentFilter(PREFIX+"AudioCacheSaver.broadcast.SAVED");
        for(String event : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(PREFIX+"AudioCache.broadcast."+event);
        // Because an intent matches only if all its categories are in the filter, adding the
        // default category lets broadcasts that carry it through, while those without a category
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                record(intent);
            }
        }, filter);

        // create() runs onCreate only, so the service gets no start command until send or a worker
        // calls one.
        controller=Robolectric.buildService(AudioCacheService.class).create();
        // The binder's generic type can't be checked at runtime, hence the unchecked cast.
        service=((LocalBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();

    } // ServiceHost()

    /**
     * Sends one of the service's own actions to it.
     *
     * @param action The action's last word, such as DOWNLOAD.
     * @param extras Pairs of an extra's last word, such as FROM_URI, and its value.
     */
    void send(String action, String... extras)
    {
        Intent intent=new Intent(PREFIX+"AudioCache.action."+action);
        // Extras are read as name/value pairs, and an odd last argument is ignored: with three
        // arguments only the first pair is added.
        for(int i=0; i+1<extras.length; i+=2)
            intent.putExtra(PREFIX+"extra."+extras[i], extras[i+1]);
        // Start ids come from the same counter as the workers' starts, so no id is used twice.
        service.onStartCommand(intent, 0, ++startId);

    } // send()

    /**
     * Starts the services asked for, and runs the main looper, until the condition holds or {@link #TIMEOUT} has
     * passed.
     *
     * @param condition What to wait for.
     * @return {@code true} if the condition holds; {@code false} if the time ran out.
     */
    boolean runUntil(BooleanSupplier condition) throws Exception
    {
        long deadline=System.currentTimeMillis()+TIMEOUT;
        while(true)
        {
            // The loop drains every pending request, including any that a just-started worker
            // queued.
            for(Intent intent; (intent=shadowOf(app).getNextStartedService())!=null; )
            {
                record(intent);
                String name=intent.getComponent().getClassName();
                ServiceController<? extends Service> worker=workers.get(name);
                // A worker's first request builds and creates its service with that intent; later
                // requests give the new intent to the running instance, as Android delivers a
                // start to a service that is already running.
                if(worker==null)
                    workers.put(name, worker=Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                else
                    worker.withIntent(intent);
                worker.startCommand(0, ++startId);
            } // for

            // Broadcasts sent from any thread are delivered only when the main looper is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return true;
            // The condition is tested before the deadline, so a pass that satisfies it returns
            // true even if it ended after the timeout.
            if(System.currentTimeMillis()>deadline)
                return false;
            // The short sleep lets server and downloader threads make progress between passes.
            Thread.sleep(10);
        } // while

    } // runUntil()

    /**
     * @param name The last part of a broadcast's action, such as AudioCache.broadcast.SAVED, or a service's
     *             simple class name.
     * @return The index in {@link #events} of the first event of that name, or -1.
     */
    int indexOf(String name)
    {
        for(int i=0; i<events.size(); i++)
        {
            Intent event=events.get(i);
            // A started service has a component and is named by its class; a broadcast is named by
            // its action. For example, indexOf("FileDownloader") matches
            // com.meldetec.bacaantahlilmp3.FileDownloader.
            String eventName=(event.getComponent()!=null? event.getComponent().getClassName():event.getAction());
            if(eventName.equals(PREFIX+name))
                return i;
        } // for

        return -1;

    } // indexOf()

    /**
     * @param name As for {@link #indexOf(String)}.
     * @return The first event of that name, or {@code null}.
     */
    Intent first(String name)
    {
        int index=indexOf(name);
        return (index>=0? events.get(index):null);
    }

    /**
     * Records an event, printing a broadcast of the service with its extras when {@link #verbose}.
     *
     * @param event The intent of a service started or of a broadcast received.
     */
    private void record(Intent event)
    {
        events.add(event);
        // Only the service's own broadcasts are printed; service starts and the saver's SAVED are
        // recorded silently.
        if(verbose && event.getAction()!=null && event.getAction().startsWith(PREFIX+"AudioCache.broadcast."))
        {
            StringBuilder line=new StringBuilder(event.getAction());
            if(event.getExtras()!=null)
                for(String key : event.getExtras().keySet())
                    line.append("\n    ").append(key).append('=').append(event.getExtras().get(key));
            System.out.println(line);
        } // if

    } // record()

} // ServiceHost
