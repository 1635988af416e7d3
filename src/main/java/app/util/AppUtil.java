/*
 * Package queries about the fixed child package. The installed check and the version code both
 * come from one PackageManager lookup, and launching uses the package's launcher intent.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppUtil {
    public static String getChildPackageName() {
        return "com.teltevex.child";
    }

    public static boolean isInstalled(String packageName, Context context) {
        // Installed means the lookup did not throw NameNotFoundException.
        return getAppVersionCode(context, packageName) != null;
    }

    public static void launchApp(String packageName, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher activity gives a null intent; then nothing starts and
        // nothing is reported.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** The installed version code of the package, or null when it isn't installed. */
    public static String getAppVersionCode(Context context, String packageName) {
        try {
            // getLongVersionCode needs API level 28 or newer.
            return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
