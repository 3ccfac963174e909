/*
 * Bridges Bluetooth scan and connection callbacks for DeviceRecord data onto the application-wide
 * event repository. Each device callback wraps the BluetoothDevice in an event object and posts
 * it, while scan start, stop and error callbacks do nothing. When records are listed, the
 * connected device, its own record when present and every listed record are logged at debug level,
 * and then one ReadingSnapshot carrying the device and the whole list is posted.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.prirorio.esysta.Application;

import app.log.Logger;

import app.events.ConnectedDevice;
import app.events.DeviceHolder;
import app.events.PeerDevice;
import app.events.ReadingSnapshot;
import app.events.DeviceConnectedEvent;

import app.ble.record.DeviceRecord;

import java.util.ArrayList;

public class DetailedDeviceListener implements DeviceListener<DeviceRecord> {

    private static final String TAG = "c";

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
    public void onDevicesListed(app.device.ConnectedDevice connectedDevice, ArrayList<DeviceRecord> deviceRecords) {
        Logger.debug(TAG, connectedDevice.toString());
        // The connected device's own record may be absent, and this check keeps the logging step
        // from dereferencing null; the snapshot is posted either way.
        if (connectedDevice.getDeviceRecord() != null) {
            Logger.debug(TAG, connectedDevice.getDeviceRecord().toString());
        }
        // An empty list logs nothing here but still produces a snapshot, while a null list would
        // throw before anything is posted.
        for (DeviceRecord deviceRecord : deviceRecords) {
            Logger.debug(TAG, deviceRecord.toString());
        }

        Application.getInstance().getRepository().post(new ReadingSnapshot(connectedDevice, deviceRecords));
    }
}
