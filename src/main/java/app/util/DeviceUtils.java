/*
 * Reads device facts from Build and Settings. It checks support against a fixed lowercase brand
 * list and builds a bearer token from the device's ANDROID_ID.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

public class DeviceUtils {
    public static final List<String> supportedBrands = Arrays.asList("huawei", "honor", "xiaomi", "oppo", "vivo");

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isSupportedBrand() {
        // Lowercasing makes manufacturer "Xiaomi" match "xiaomi"; a brand outside the list, such
        // as "nokia", is unsupported.
        return supportedBrands.contains(getManufacturer().toLowerCase());
    }

    public static String getBearerToken(Context context) {
        return "Bearer " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
