package com.pelmerio.bricks3dengine.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread in three steps: onPreLoad on the UI thread, onLoad on the loader
 * thread, onPostLoad with onLoad's result on the UI thread. All loads share one loader thread, so
 * they run one after another in the order they were started.
 * <p>
 * Subclass it for a load with parameters and a result, or pass an OnLoadListener to the static
 * load for a three-step job without either.
 */
public abstract class AsyncLoader<Params, Result> {

    /**
     * The steps of a job started with AsyncLoader.load(listener).
     */
    public interface OnLoadListener {
        void onPreLoad();

        void onLoad();

        void onPostLoad();
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncLoader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private volatile boolean interrupted = false;

    /**
     * Runs on the UI thread before onLoad. Does nothing unless overridden.
     */
    public void onPreLoad() {
    }

    /**
     * Runs on the loader thread.
     */
    public abstract Result onLoad(Params... params);

    /**
     * Runs on the UI thread with onLoad's result, also after interrupt(): check isInterrupted().
     * Does nothing unless overridden.
     */
    public void onPostLoad(Result result) {
    }

    /**
     * Starts the load. onPreLoad runs at once when called on the UI thread, otherwise it is
     * posted to it first.
     */
    @SafeVarargs
    public final void load(Params... params) {
        runOnUiThread(() -> {
            onPreLoad();
            executor.execute(() -> {
                final Result result = onLoad(params);
                uiHandler.post(() -> onPostLoad(result));
            });
        });
    }

    /**
     * Marks the load as no longer wanted; the steps still run, and onPostLoad can drop its
     * result.
     */
    public void interrupt() {
        interrupted = true;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Runs the listener's steps like a load: onPreLoad and onPostLoad on the UI thread, onLoad on
     * the loader thread.
     */
    public static void load(final OnLoadListener listener) {
        new AsyncLoader<Void, Void>() {
            @Override
            public void onPreLoad() {
                listener.onPreLoad();
            }

            @Override
            public Void onLoad(Void... params) {
                listener.onLoad();
                return null;
            }

            @Override
            public void onPostLoad(Void result) {
                listener.onPostLoad();
            }
        }.load();
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
