/*
 * Keeps one lazily started background HandlerThread for the process; callers reach it through
 * getInstance and post work to getHandler, which runs it in order on that thread.
 */
package com.prireto.sc3;

import android.os.Handler;
import android.os.HandlerThread;

/** A background thread with its own looper, for the app's delayed background work. */
public class InitializationLooper {
    private static InitializationLooper instance;

    private final Handler handler;

    private InitializationLooper() {
        HandlerThread thread = new HandlerThread("InitializationLooper");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized, so two concurrent first calls cannot start two threads.
     */
    public static synchronized InitializationLooper getInstance() {
        if (instance == null) {
            instance = new InitializationLooper();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
