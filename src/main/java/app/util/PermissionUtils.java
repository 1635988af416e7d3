/*
 * Wraps runtime permission checks and requests, keeps a shared map from storage permissions to
 * their request codes, and shows a toast naming a needed permission.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionUtils {
    /**
     * Write storage uses code 1 and read storage code 2; the result callback gets this code back
     * to tell which request was answered.
     */
    public static final Map<String, Integer> requestCodes = new HashMap<>();

    static {
        requestCodes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        requestCodes.put(Manifest.permission.READ_EXTERNAL_STORAGE, 2);
    }

    public static boolean isGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void showPermissionRationale(String permission, Activity activity) {
        // The text is a Chinese prefix plus the permission's full name; ToastUtils posts it to the
        // main thread.
        ToastUtils.showToast(activity, "需要权限：" + permission);
    }
}
