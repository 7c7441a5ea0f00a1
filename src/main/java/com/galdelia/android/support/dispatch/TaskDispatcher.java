package com.galdelia.android.support.dispatch;

/**
 * Runs posted work off the caller's thread.
 */
public interface TaskDispatcher {
    /**
     * The runnable may run later. DispatchThread keeps posting order.
     */
    void post(Runnable runnable);
}
