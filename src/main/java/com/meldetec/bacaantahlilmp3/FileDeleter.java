/*
 * Runs File.delete for one path on an AsyncTask background thread and hands the boolean to the
 * callback in onPostExecute, which AsyncTask runs on the main thread. An AsyncTask instance
 * executes only once, so each deletion needs a new FileDeleter.
 */
package com.meldetec.bacaantahlilmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    /**
     * Receives the result of a {@link FileDeleter}.
     */
    public interface DeleteCallback
    {
        /**
         * Called on the main thread once the deletion has finished.
         *
         * @param deleted {@code true} if the file was deleted; {@code false} otherwise.
         */
        void onDeleted(boolean deleted);

    } // DeleteCallback

    /**
     * The callback told of the result.
     */
    private final DeleteCallback callback;

    /**
     * @param callback The callback told of the result.
     */
    public FileDeleter(DeleteCallback callback)
    {
        this.callback=callback;
    }

    /**
     * @param paths The absolute path of the file to delete, first.
     * @return {@code true} if the file was deleted; {@code false} otherwise.
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; delete returns false for a missing file, so a file that is
        // already gone reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }

} // FileDeleter
