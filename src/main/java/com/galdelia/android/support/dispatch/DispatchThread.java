package com.galdelia.android.support.dispatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that, once started, runs the posted runnables one after another in posting order.
 */
public class DispatchThread extends Thread implements TaskDispatcher {
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    public DispatchThread(String name) {
        super(name);
        // Daemon, so a thread waiting on an empty queue does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void post(Runnable runnable) {
        // Posts made before start are kept and run once the thread starts.
        queue.add(runnable);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A runnable that throws ends the thread, and later posts are then never run.
                queue.take().run();
            }
        } catch (InterruptedException e) {
            // Interrupted: the thread ends.
        }
    }
}
