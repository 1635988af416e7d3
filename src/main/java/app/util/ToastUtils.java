/*
 * Because the toast is posted, it appears after the caller's current main-thread work, never
 * synchronously.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /** Callable from any thread: the toast is shown on the main thread. */
    public static void showToast(Context context, String message) {
        MainThread.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
