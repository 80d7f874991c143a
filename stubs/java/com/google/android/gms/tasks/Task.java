package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task (the SDK is not served here): completed once by the stand-in
 * that made it; listeners run on the main looper, also when added after completion.
 */
public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    public synchronized boolean isSuccessful() {
        return successful;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listeners.add(listener);
        if (complete) {
            post(listener);
        }
        return this;
    }

    /**
     * Completes the task; called by the stand-in that created it.
     */
    public synchronized void complete(boolean success) {
        // Play services' Task has no such method; a second call here runs every listener again
        // with the new outcome.
        complete = true;
        successful = success;
        for (OnCompleteListener<T> listener : listeners) {
            post(listener);
        }
    }

    private void post(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
