/*
 * Holds the audio cache in memory as an insertion-ordered map of CacheItems keyed by URI, and
 * implements CacheManager on that map. Every setter goes through item(), which creates missing
 * entries, so writing any field of an unknown URI adds it. The getters go through getItem(), which
 * hands back a fresh empty item and never adds one. One byte format, written by writeTo and read
 * by readFrom, serves both the cache file and the Parcel that carries the cache in intents, so the
 * two methods must stay in step field by field.
 */
package com.meldetec.bacaantahlilmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: its {@link CacheItem}s keyed by audio URI. Setting a value of a URI that is not held yet adds
 * its item, and every status set is handed to the listener.<br><br>
 * <p/>
 * It travels in intents as a {@link Parcelable}, and is stored in a file by {@link #writeTo(DataOutputStream)} and
 * {@link #readFrom(DataInputStream)}; the listener goes with neither.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
    /**
     * A cache that holds nothing. A service whose cache is this one makes a new cache when it is created.
     */
    static final AudioCacheMap EMPTY=new AudioCacheMap();

    /**
     * The first value of a stored cache; a file that does not start with it is not a cache.
     */
    static final String FORMAT="com.meldetec.bacaantahlilmp3.AudioCacheMap 1";

    /**
     * Makes an {@link AudioCacheMap} from a {@link Parcel}, which holds the same bytes as a stored cache.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR=new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            try
            {
                // createByteArray reads back the single length-prefixed array that writeToParcel
                // wrote, so the parcel holds exactly one value for this object.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } // try
            catch(IOException e)
            {
                // The bytes were written by writeToParcel, so they can only be read back whole.
                throw new IllegalStateException(e);
            } // catch

        } // createFromParcel()

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /**
     * The items, keyed by audio URI, in the order they were added.
     */
    final Map<String, CacheItem> items=new LinkedHashMap<>();

    /**
     * The listener to the status changes of the items, or {@code null}.
     */
    private CacheListener listener;

    /**
     * Gets the item of the given URI, adding a new one if it is not held yet.
     *
     * @param uri The audio URI of the item.
     * @return The item held for the URI.
     */
    private CacheItem item(String uri)
    {
        CacheItem item=items.get(uri);
        if(item==null)
        {
            // The new item starts with index 0, status NONE, an empty path and downloaded false,
            // which are the defaults of CacheItem.
            item=new CacheItem(uri);
            items.put(uri, item);
        } // if

        return item;

    } // item()

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item=items.get(uri);
        // A miss gives a new empty item on every call, so changing the returned item never reaches
        // the map; its defaults give NONE, an empty path and false to the getters below.
        return (item!=null? item:CacheItem.empty());
    }

    /**
     * The directory is a folder of the external storage named after the package, as the default cache file is.
     */
    @Override
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "com.meldetec.bacaantahlilmp3").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void setItemIndex(String uri, int index)
    {
        item(uri).index=index;
    }

    @Override
    public void setItemStatusAt(String uri, int index, CacheItem.DownloadStatus status)
    {
        // Setting the index first means the item exists and carries its new index by the time
        // setItemStatus calls the listener.
        item(uri).index=index;
        setItemStatus(uri, status);

    } // setItemStatusAt()

    @Override
    public void setItemStatus(String uri, CacheItem.DownloadStatus status)
    {
        item(uri).status=status;
        // The listener hears every status set, even of the same value: a download of a file already in the
        // cache sets READY again and counts on it being heard.
        if(listener!=null)
            listener.onStatusChanged(uri, status);

    } // setItemStatus()

    @Override
    public void setItemPath(String uri, String path)
    {
        item(uri).path=path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded)
    {
        item(uri).downloaded=downloaded;
    }

    @Override
    public boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri)
    {
        // This goes by the downloaded flag only, not by status, so an item whose status is
        // DOWNLOADED but whose flag is false is not cached.
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.DownloadStatus getItemStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public String getItemPath(String uri)
    {
        return getItem(uri).path;
    }

    @Override
    public String getItemFileName(String uri)
    {
        // With no path, new File("").getName() is also empty, so an item without a path gives an
        // empty file name.
        return new File(getItemPath(uri)).getName();
    }

    /**
     * The name of the new file is the URI's own file name behind a random prefix, so that every download of a
     * URI gets a path of its own.
     */
    @Override
    public String generatePath(String uri)
    {
        String name=Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), UUID.randomUUID()+(name!=null? "_"+name:"")).getAbsolutePath();

    } // generatePath()

    /**
     * Writes every field of each item, after {@link #FORMAT}.
     *
     * @param out The stream to write to.
     * @throws IOException If the stream fails.
     */
    final void writeTo(DataOutputStream out) throws IOException
    {
        // The format string comes first so that readFrom can reject a foreign file before it
        // trusts the count that follows.
        out.writeUTF(FORMAT);
        // The count is the map's size, and the loop writes exactly that many records of uri,
        // index, status name, path and downloaded, the order readFrom expects.
        out.writeInt(items.size());
        for(CacheItem item : items.values())
        {
            out.writeUTF(item.uri);
            out.writeInt(item.index);
            // The status is stored by enum name, so renaming or removing a constant makes older
            // files fail to load, while reordering the constants does not.
            out.writeUTF(item.status.name());
            // writeUTF throws on a null string and on one over 65535 encoded bytes, so every item
            // needs a non-null path; items made by CacheItem start with an empty one.
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        } // for

    } // writeTo()

    /**
     * Reads a cache written by {@link #writeTo(DataOutputStream)}.
     *
     * @param in The stream to read from.
     * @return A new cache holding the items read.
     * @throws IOException If the stream fails or does not hold a cache.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        // readUTF reads a two-byte length and then that many bytes, so a short or foreign file
        // ends in an EOFException or a mismatch, and both surface as IOException.
        if(!FORMAT.equals(in.readUTF()))
            throw new IOException("Not an audio cache");

        AudioCacheMap cache=new AudioCacheMap();
        // A count of zero or less reads no items and gives an empty cache.
        for(int count=in.readInt(); count>0; count--)
        {
            CacheItem item=new CacheItem(in.readUTF());
            item.index=in.readInt();
            try
            {
                item.status=CacheItem.DownloadStatus.valueOf(in.readUTF());
            } // try
            catch(IllegalArgumentException e)
            {
                // Converting the exception lets callers handle an unknown status like any other
                // unreadable file.
                throw new IOException("Unknown status", e);
            } // catch
            item.path=in.readUTF();
            item.downloaded=in.readBoolean();
            // A URI repeated in the stream keeps its last record, because put replaces the earlier
            // one while the map keeps the first position.
            cache.items.put(item.uri, item);
        } // for

        return cache;

    } // readFrom()

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        try
        {
            // Serializing the whole map into one byte array lets the parcel reuse the file format
            // instead of a second field-by-field layout.
            writeTo(new DataOutputStream(bytes));
        } // try
        catch(IOException e)
        {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        } // catch
        // writeByteArray stores the length before the bytes, which createByteArray needs to read
        // this one array back.
        dest.writeByteArray(bytes.toByteArray());

    } // writeToParcel()

} // AudioCacheMap
