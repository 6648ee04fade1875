/*
 * Keeps one process-wide list of VideoDetail records and persists it to a private app file with
 * Java serialization. getInstance creates the singleton and loads it from the file, and does so
 * again whenever the list is empty. Callers change the list with add, set or remove, then call
 * save to write the whole list back. Context from instance creation is used for file access and
 * for failure messages through Util.say.
 */
package com.galvaren.iSupr8.model;

import android.content.Context;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class VideoDetails implements Serializable
{

    private static final long serialVersionUID = 1552163732170356625L;

    private static final transient String TAG = "VideoDetails";

    private static final transient String fileName = "iSupr8-videos.bin";
    private ArrayList<VideoDetail> list = new ArrayList<VideoDetail>();
    /**
     * Only list is written by save, so this context never reaches the file.
     */
    private Context context;
    private static VideoDetails instance = null;
    /**
     * Starts true for each new instance; this class only stores and returns it.
     */
    private boolean needsUpdate = true;

    public boolean needsToUpdate ()
    {
        return needsUpdate;
    }

    public void SetNeedsUpdate (boolean need)
    {
        needsUpdate = need;
    }

    private VideoDetails ()
    {
    }

    public static VideoDetails getInstance (Context context)
    {
        // An empty instance is thrown away and rebuilt from the file, so after clear() the next
        // call reloads from disk. The context passed in at that moment replaces the old one.
        if (instance == null || instance.size () == 0)
        {
            Logger.logI ("Videodetails", "CREATING NEW INSTANCE OF VIDEO DETAILS!");
            instance = new VideoDetails ();
            instance.context = context;
            instance.load ();
        }

        return instance;
    }

    /**
     * Writes the entire list as one object, overwriting the file. Transient VideoDetail fields
     * such as bitmap and actualPathName are not saved. On failure it shows a message and logs, and
     * errors while closing the streams are ignored.
     */
    public void save ()
    {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            // Private mode overwrites the whole file on each save.
            fos = context.openFileOutput (fileName, Context.MODE_PRIVATE);
            out = new ObjectOutputStream (fos);
            out.writeObject (list);
        }
        catch (Exception e)
        {
            Util.say (context, "Could not save iSupr8 presets.");
            Logger.logE (TAG, e.getMessage ());
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close ();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (fos != null)
                    fos.close ();
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * Replaces list with the stored one. A missing file leaves the current list as it was, which
     * is empty for a new instance. Any other error shows a message and keeps the previous list.
     */
    public void load ()
    {
        FileInputStream fis = null;
        ObjectInputStream in = null;

        try
        {
            fis = context.openFileInput (fileName);
            in = new ObjectInputStream (fis);
            // If the file holds a different type, the cast throws and the general catch handles
            // it.
            list = (ArrayList<VideoDetail>) in.readObject ();
        }
        catch (FileNotFoundException e)
        {
            // No file stored
        }
        catch (Exception e)
        {
            Util.say (context, "Could not load iSupr8 presets. ");
            Logger.logE (TAG, e.getMessage ());
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close ();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (fis != null)
                    fis.close ();
            }
            catch (Exception e)
            {
            }
        }
        // Guards against a file that stored a null list.
        if (list == null)
            list = new ArrayList<VideoDetail> ();
    }

    public int size ()
    {
        return list.size ();
    }

    public void set (int position, VideoDetail p)
    {
        list.set (position, p);
    }

    public void add (VideoDetail p)
    {
        list.add (p);
    }

    public void remove (VideoDetail p)
    {
        list.remove (p);
    }

    public void remove (int index)
    {
        list.remove (index);
    }

    /**
     * Compares raw file names, extension included, and returns the first match or null.
     */
    public VideoDetail getWithName (String fileName)
    {
        for (VideoDetail v : list)
        {
            if (v.getFileName ().equals (fileName))
                return v;
        }

        return null;
    }

    public VideoDetail get (int index)
    {
        // Indexes at or past the end give null, while a negative index still throws from
        // ArrayList.
        return index < list.size () ? list.get (index) : null;
    }

    public int getCount ()
    {
        return list.size ();
    }

    public VideoDetail getLast ()
    {
        return list.size () > 0 ? list.get (list.size () - 1) : null;
    }

    public void logVideos (String message)
    {
        Logger.logI (TAG, message);
        for (VideoDetail v : list)
        {
            Logger.logI (TAG, "LOADED Video:  " + v.toString ());
        }
    }

    /**
     * For a developed item, swaps the developed subfolder segment for the undeveloped one in its
     * path, for example ".../<app>/<developed>/x.mp4" becomes ".../<app>/<undeveloped>/x.mp4".
     * Undeveloped input returns null.
     */
    public String getUndevelopedVideo (VideoDetail developedVideo)
    {
        String undeveloped = null;
        if (developedVideo.isDeveloped ())
        {
            undeveloped = developedVideo.getPathName ().replace (
                    "/" + C.gs (C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs (C.KEYS.DEVELOPED_PATH) + "/",
                    "/" + C.gs (C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs (C.KEYS.UNDEVELOPED_PATH) + "/");
        }
        return undeveloped;
    }

    public void sort ()
    {
        Collections.sort (list, new VideoComparator ());
    }

    public boolean search (String fileName)
    {
        boolean ret = false;
        for (VideoDetail v : list)
        {
            if (v.getFileName ().equals (fileName))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Leaves size at zero, so the next getInstance builds a fresh instance from the file.
     */
    public void clear ()
    {
        recycleBitmaps ();
        list.clear ();
        System.gc ();
    }

    /**
     * Returns the live list, so changes made through it alter the singleton and later saves.
     */
    public ArrayList<VideoDetail> getVideos ()
    {
        return list;
    }

    public void recycleBitmaps ()
    {
        for (int i = 0; i < list.size (); i++)
        {
            if (list.get (i).getBitmap () != null)
            {
                list.get (i).recycleBitmap ();
                // recycleBitmap has already nulled the field, so the recycle inside this setBitmap
                // call does nothing.
                list.get (i).setBitmap (null);
            }
        }
    }

}
