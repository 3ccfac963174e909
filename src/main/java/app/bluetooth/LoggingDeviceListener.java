/*
 * Same bridge as the DeviceRecord listener but typed for GlucoseRecord. Device callbacks post
 * PeerDevice, ConnectedDevice, DeviceHolder or DeviceConnectedEvent wrappers to the application
 * repository, and scan callbacks do nothing. A listed batch is logged at info level before it is
 * posted as one ReadingBatch.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.prirorio.esysta.Application;

import app.log.Logger;

import app.events.ConnectedDevice;
import app.events.DeviceHolder;
import app.events.PeerDevice;
import app.events.ReadingBatch;
import app.events.DeviceConnectedEvent;

import app.ble.record.GlucoseRecord;

import java.util.ArrayList;

public class LoggingDeviceListener implements DeviceListener<GlucoseRecord>{

    private static final String TAG = "b";

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

        Application.getInstance().getRepository().post(new PeerDevice(device));
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public void onScanError(String message, int errorCode) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

        Application.getInstance().getRepository().post(new ConnectedDevice(device));
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        Application.getInstance().getRepository().post(new DeviceHolder(device));
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device){

        Application.getInstance().getRepository().post(new DeviceConnectedEvent(device));
    }

    @Override
    public void onDevicesListed(app.device.ConnectedDevice connectedDevice, ArrayList<GlucoseRecord> records) {
        // Only the device and its records are logged here, and the device's own record is not
        // read; connectedDevice must be non-null because toString is called on it.
        Logger.info(TAG, connectedDevice.toString());
        for (GlucoseRecord record : records) {
            Logger.info(TAG, record.toString());
        }

        Application.getInstance().getRepository().post(new ReadingBatch(connectedDevice, records));
    }
}
