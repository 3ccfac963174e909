/*
 * Callback contract for a Bluetooth scan-and-connect flow, generic in the record type T that
 * onDevicesListed delivers together with the connected device.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import app.device.ConnectedDevice;

import java.util.ArrayList;

public interface DeviceListener <T> {

    void onScanStarted();

    void onDeviceFound(BluetoothDevice device);

    void onScanStopped();

    void onScanError(String message, int errorCode);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onDeviceUnpaired(BluetoothDevice device);

    void onDevicesListed(ConnectedDevice connectedDevice, ArrayList<T> records);
}
