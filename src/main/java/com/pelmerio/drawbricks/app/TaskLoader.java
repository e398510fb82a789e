/*
 * Runs a listener's three load steps through AsyncTask: onPreLoad on the UI thread before the
 * work, onLoad on a background thread, then onPostLoad back on the UI thread. The listener is held
 * only weakly, so any step finding it collected is skipped; load is the shorthand that builds a
 * task and executes it.
 */
package com.pelmerio.drawbricks.app;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class TaskLoader extends AsyncTask<Void, Void, Void> {
    private final WeakReference<OnTaskLoaderListener> onTaskLoaderListenerReference;

    public TaskLoader(OnTaskLoaderListener onTaskLoaderListener) {
        this.onTaskLoaderListenerReference = new WeakReference<>(onTaskLoaderListener);
    }

    @Override
    protected void onPreExecute() {
        OnTaskLoaderListener onTaskLoaderListener = this.onTaskLoaderListenerReference.get();
        if (onTaskLoaderListener != null) {
            onTaskLoaderListener.onPreLoad();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        OnTaskLoaderListener onTaskLoaderListener = this.onTaskLoaderListenerReference.get();
        if (onTaskLoaderListener != null) {
            onTaskLoaderListener.onLoad();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        OnTaskLoaderListener onTaskLoaderListener = this.onTaskLoaderListenerReference.get();
        if (onTaskLoaderListener != null) {
            onTaskLoaderListener.onPostLoad();
        }
    }

    /**
     * Each call makes a new task, because an AsyncTask instance can be executed only once.
     */
    public static void load(OnTaskLoaderListener onTaskLoaderListener) {
        (new TaskLoader(onTaskLoaderListener)).execute();
    }

    public interface OnTaskLoaderListener {
        void onPreLoad();
        void onLoad();
        void onPostLoad();
    }
}
