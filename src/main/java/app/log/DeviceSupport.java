/*
 * Answers device checks: Bluetooth LE presence from the PackageManager feature list, the OS
 * release matched against a string-array resource, and whether a millisecond timestamp lies at or
 * after now.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.prirorio.esysta.R;

public class DeviceSupport {

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothLeSupported(Context context) {
        return hasBluetoothLe(context);
    }

    // Returns false when the current OS release is listed in R.array.compatible_releases
    public static boolean isReleaseCompatible(Context context) {
        boolean isReleaseBlocked = false;
        String[] compatibleReleases = context.getResources().getStringArray(R.array.compatible_releases);
        for (String compatibleRelease : compatibleReleases) {
            // Exact string match, so "14" and "14.0" differ; the loop stops at the first hit.
            if (TextUtils.equals(Build.VERSION.RELEASE, compatibleRelease)) {
                isReleaseBlocked = true;
                break;
            }
        }
        return !isReleaseBlocked;
    }

    public static boolean isFutureTime(long unixTime) {
        // Compares against currentTimeMillis, so unixTime must be milliseconds; equal to now
        // counts as future.
        return (unixTime - System.currentTimeMillis()) >= 0;
    }

}
