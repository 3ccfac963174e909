package com.prirorio.esysta.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.AppPreferences;

/**
 * The Activity to request missing permissions.
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by all instances and overwritten on every onCreate.
     */
    private static Class<?> returnActivityClass;

    /**
     * Checks whether there are all permissions to use the Bluetooth Devices.
     *
     * @param context the calling context
     * @return Whether the permission is present
     */
    public static boolean hasAllPermissions(Context context) {
        return hasLocationPermission(context) && hasBluetoothPermissions(context);
    }

    /**
     * Checks whether there are enough permissions to use the Bluetooth devices.
     *
     * @param context the calling context
     * @return Whether the permission is present
     */
    public static boolean hasBluetoothPermissions(Context context) {
        // Below API 31 there are no runtime Bluetooth scan or connect permissions, so they count
        // as granted.
        return Build.VERSION.SDK_INT < 31
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks whether the fine location permission is granted.
     *
     * @param context the calling context
     * @return Whether the permission is present
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests all the permissions necessary for the different android versions.
     */
    private void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            // The array order is read by position in onRequestPermissionsResult: 0 is location, 1
            // is connect, 2 is scan. Codes 1, 4 and 5 match the actions the caller sends.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN}, 5);

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Requests the bluetooth permissions.
     */
    private void requestBluetoothPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN}, 4);
    }

    /**
     * Requests the location permissions.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Shares the result to the calling activity.
     *
     * @param permissionRequestCode the code upon which actions in the calling activity take place
     * @param granted               whether the permission is granted or not
     */
    private void finishBluetoothResult(int permissionRequestCode, boolean granted) {
        int resultCode;

        // The request code is sent back as the Intent action so the caller can tell which request
        // this answers.
        Intent returnValue = new Intent(String.valueOf(permissionRequestCode));
        returnValue.setClass(this, returnActivityClass);


        if (granted) {
            AppPreferences.setBluetoothDenied(this, false);
            resultCode = Activity.RESULT_OK;
        } else {
            AppPreferences.setBluetoothDenied(this, true);
            // Each kind of denial has its own result code: 100 for location, 101 for Bluetooth,
            // 102 for all.
            resultCode = 101;
        }

        setResult(resultCode, returnValue);
    }

    /**
     * Shares the result to the calling activity.
     *
     * @param permissionRequestCode the code upon which actions in the calling activity take place
     * @param granted               whether the permission is granted or not
     */
    private void finishAllResult(int permissionRequestCode, boolean granted) {
        int resultCode;

        Intent returnValue = new Intent(String.valueOf(permissionRequestCode));
        returnValue.setClass(this, returnActivityClass);


        if (granted) {
            AppPreferences.setLocationDenied(this, false);
            AppPreferences.setBluetoothDenied(this, false);
            resultCode = Activity.RESULT_OK;
        } else {
            AppPreferences.setLocationDenied(this, true);
            AppPreferences.setBluetoothDenied(this, true);
            resultCode = 102;
        }

        setResult(resultCode, returnValue);
    }

    /**
     * Shares the result to the calling activity.
     *
     * @param permissionRequestCode the code upon which actions in the calling activity take place
     * @param granted               whether the permission is granted or not
     */
    private void finishLocationResult(int permissionRequestCode, boolean granted) {
        int resultCode;

        Intent returnValue = new Intent(String.valueOf(permissionRequestCode));
        returnValue.setClass(this, returnActivityClass);


        if (granted) {
            AppPreferences.setLocationDenied(this, false);
            resultCode = Activity.RESULT_OK;
        } else {
            AppPreferences.setLocationDenied(this, true);
            resultCode = 100;
        }

        setResult(resultCode, returnValue);
    }

    /**
     * Defines a rationale for when to show the bluetooth permission.
     *
     * @param activity The caller activity.
     * @return Whether it is necessary to display the rationale for the bluetooth permission.
     */
    public static boolean shouldShowBluetoothRationale(Activity activity) {
        // Always false below API 31, where these permissions are not requested.
        return (Build.VERSION.SDK_INT >= 31) && (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN));
    }

    /**
     * Defines a rationale for when to show the location permission.
     *
     * @param activity The caller activity.
     * @return Whether it is necessary to display the rationale for the location permission.
     */
    public static boolean shouldShowLocationRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Defines a rationale for when to show permissions.
     *
     * @param activity The caller activity.
     * @return Whether it is necessary to show permission.
     */
    public static boolean shouldShowPermissionRationale(Activity activity) {
        return shouldShowBluetoothRationale(activity) || shouldShowLocationRationale(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The action must be a decimal string. A null or non-numeric action makes parseInt throw.
        int permissionRequestCode = Integer.parseInt(intent.getAction());

        returnActivityClass = intent.getClass();

        // Codes other than 1, 4 and 5 request nothing and leave the activity open.
        switch (permissionRequestCode) {
            case 1:
                requestLocationPermission();
                break;
            case 4:
                // Below Android S there is nothing to request, so OK is returned at once with the
                // same code as the action.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    requestBluetoothPermissions();
                } else {
                    Intent returnValue = new Intent(String.valueOf(4));
                    returnValue.setClass(this, returnActivityClass);
                    setResult(RESULT_OK, returnValue);
                    finish();
                }
                break;
            case 5:
                requestAllPermissions();
                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // An empty result array, such as from an interrupted request, counts as denied.
                boolean result = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                finishLocationResult(requestCode, result);

                break;
            case 4:

                boolean requestResult = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                finishBluetoothResult(requestCode, requestResult);

                break;
            case 5:
                // Anything but exactly three results is treated as everything denied.
                if (grantResults.length == 3) {
                    int locationResult = grantResults[0];
                    if (locationResult == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        finishAllResult(requestCode, true);
                    } else if (locationResult != PackageManager.PERMISSION_DENIED) {
                        finishBluetoothResult(requestCode, false);
                    } else if (grantResults[1] != PackageManager.PERMISSION_DENIED
                            && grantResults[2] != PackageManager.PERMISSION_DENIED) {
                        finishLocationResult(requestCode, false);
                    } else {
                        finishAllResult(requestCode, false);
                    }
                } else {
                    finishAllResult(requestCode, false);
                }
                break;
        }
        // Finishes after every result, including unknown request codes.
        finish();
    }

}
