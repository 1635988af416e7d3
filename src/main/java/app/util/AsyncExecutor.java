/*
 * Two process-wide pools: the cached pool adds threads as needed for IO tasks, while the
 * single-thread download executor runs downloads one at a time, in submission order.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncExecutor {
    private static final ExecutorService io = Executors.newCachedThreadPool();
    private static final ExecutorService download = Executors.newSingleThreadExecutor();

    public static void runOnIo(Runnable runnable) {
        io.execute(runnable);
    }

    public static void runOnDownload(Runnable runnable) {
        download.execute(runnable);
    }
}
