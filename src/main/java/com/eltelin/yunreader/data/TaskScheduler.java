/*
 * A process-wide one-shot gate. Threads block in waitUntilReady until some caller runs setReady.
 * After that every wait returns at once, since nothing resets the flag.
 */
package com.eltelin.yunreader.data;

/** Holds background work back until the app's start has marked it ready. */
public final class TaskScheduler {
    private static TaskScheduler instance = null;

    private boolean ready = false;

    private TaskScheduler() {
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public final synchronized void setReady() {
        this.ready = true;
        notifyAll();
    }

    /** Blocks the calling thread until setReady; returns at once when interrupted. */
    public final synchronized void waitUntilReady() {
        // A loop rather than a single wait, so a spurious wakeup goes back to waiting.
        while (!this.ready) {
            try {
                wait();
            } catch (final InterruptedException e) {
                return;
            }
        }
    }
}
