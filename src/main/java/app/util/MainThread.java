/*
 * Queues a task on the main looper; it runs later, even when called from the main thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
