/*
 * Hides the status and navigation bars in sticky immersive mode; a swipe shows them briefly, then
 * they hide again.
 */
package app.util;

import android.app.Activity;
import android.view.View;

public class WindowUtils {
    public static void applyImmersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
