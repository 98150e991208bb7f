/*
 * Decides whether the device seems online by scanning the JVM's network interfaces for one that is
 * up and not loopback, without asking Android's connectivity services.
 */
package com.meldetec.bacaantahlilmp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no {@link android.content.Context}.
 */
public final class NetworkUtil
{
    /**
     * Not to be instantiated.
     */
    private NetworkUtil()
    {
    }

    /**
     * @return {@code true} if a network interface other than loopback is up; {@code false} otherwise.
     */
    public static boolean isOnline()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface is found, and that case counts
            // as offline.
            while(interfaces!=null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface=interfaces.nextElement();
                // isUp only says the interface is enabled, not that it reaches any remote host.
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            } // while
        } // try
        catch(SocketException e)
        {
            // The interfaces can't be read, so no network can be counted on.
        } // catch

        return false;

    } // isOnline()

} // NetworkUtil
