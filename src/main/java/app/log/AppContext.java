package app.log;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The devices the app can connect (the "add device" list and the RalneNex models), their images,
 * and the Bluetooth bond and connection look-ups of the device screens and services. A missing
 * Bluetooth permission (API 31+) or a switched-off adapter counts as "not bonded" / "not
 * connected" and gives an empty bonded list.
 */
public final class AppContext {

    private static final String TAG = "AppContext";

    private AppContext() {
    }

    // region Device lists

    /** One template per supported product, in Device.Product order; the steppers fill in the rest. */
    public static ArrayList<Device> getSupportedDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device.Product product : Device.Product.values()) {
            devices.add(template(product));
        }
        return devices;
    }

    /** The onboarding wizard's device list: the same as {@link #getSupportedDevices()}. */
    public static ArrayList<Device> getContext() {
        return getSupportedDevices();
    }

    /**
     * The RalneNex models of the NFC pen setup, two colours each: "RalneNex 6" (silver, blue) and
     * "RalneNex Echo Plus" (red, turquoise).
     */
    public static ArrayList<Device> getDeviceItems() {
        ArrayList<Device> devices = new ArrayList<>();
        Device six = template(Device.Product.RALNENEX);
        six.setModel("RalneNex 6");
        six.setName("RalneNex 6");
        devices.add(six);
        Device echoPlus = template(Device.Product.RALNENEX);
        echoPlus.setModel("RalneNex Echo Plus");
        echoPlus.setName("RalneNex Echo Plus");
        devices.add(echoPlus);
        return devices;
    }

    private static Device template(Device.Product product) {
        Device device = new Device();
        device.setProduct(product);
        device.setType(product == Device.Product.RALNENEX ? Device.Type.NFC : Device.Type.BLE);
        device.setKind(isPen(product) ? Device.Kind.INSULIN_PEN : Device.Kind.BGM);
        switch (product) {
            case PRIRORIO_ESYSTA_BT_PEN:
                label(device, "Prirorio", "BT Pen");
                break;
            case ASCENSIA_CONTOUR_CARE:
                label(device, "Ascensia Diabetes Care", "Contour care");
                break;
            case ASCENSIA_CONTOUR_NEXT:
                label(device, "Ascensia Diabetes Care", "Contour next");
                break;
            case ASCENSIA_CONTOUR_NEXT_ONE:
                label(device, "Ascensia Diabetes Care", "Contour next ONE");
                break;
            case BEURER_GL_49:
                label(device, "Beurer", "GL49");
                break;
            case BEURER_GL_50_EVO:
                label(device, "Beurer", "GL50 evo");
                break;
            case AKTIVMED_GLUCOCHECK_GOLD:
                label(device, "aktivmed GmbH", "GlucoCheck Gold");
                break;
            case GENERIC_BGM:
                label(device, "", "Bluetooth glucose meter");
                break;
            case GENERIC_PEN:
                label(device, "", "Bluetooth insulin pen");
                break;
            case RALNENEX:
                label(device, "Novo Nordisk", "RalneNex");
                break;
            case TALRINIA:
                label(device, "Sanofi", "TalriNia");
                break;
        }
        return device;
    }

    private static void label(Device device, String manufacturer, String model) {
        device.setManufacturer(manufacturer);
        device.setModel(model);
        device.setName(model);
    }

    private static boolean isPen(Device.Product product) {
        return product == Device.Product.PRIRORIO_ESYSTA_BT_PEN || product == Device.Product.GENERIC_PEN
                || product == Device.Product.RALNENEX || product == Device.Product.TALRINIA;
    }

    // endregion

    // region Images

    /** The picture of a device in the device lists: the TalriNia module, else a pen or a meter. */
    public static int getDeviceImage(Device device) {
        Device.Product product = device.getProduct();
        if (product == Device.Product.TALRINIA) {
            return R.drawable.sanofi_talrinia_mounted;
        }
        if (product != null && isPen(product)) {
            return R.drawable.device_insulin_pen;
        }
        return R.drawable.device_glucose_meter;
    }

    /** The icon of a paired device in My devices: same as {@link #getDeviceImage(Device)}. */
    public static int getDeviceIcon(Device device) {
        return getDeviceImage(device);
    }

    /** A pen in the given insulin colour (NONE or null: the uncoloured pen). */
    public static int getInsulinIcon(Insulin.Color color) {
        if (color == null) {
            return R.drawable.ic_insulin_none;
        }
        switch (color) {
            case GREEN:
                return R.drawable.ic_insulin_green;
            case YELLOW:
                return R.drawable.ic_insulin_yellow;
            case RED:
                return R.drawable.ic_insulin_red;
            case BLUE:
                return R.drawable.ic_insulin_blue;
            case SILVER:
                return R.drawable.ic_insulin_silver;
            case TURQUOISE:
                return R.drawable.ic_insulin_turquoise;
            case PALM_TREE:
                return R.drawable.ic_insulin_palm_tree;
            case CAMEL_RED:
                return R.drawable.ic_insulin_camel_red;
            case COSMIC_COBALT:
                return R.drawable.ic_insulin_cosmic_cobalt;
            case POMPADOUR:
                return R.drawable.ic_insulin_pompadour;
            case BURNING_COALS:
                return R.drawable.ic_insulin_burning_coals;
            case OLD_PRUNE:
                return R.drawable.ic_insulin_old_prune;
            case WHITE:
                return R.drawable.ic_insulin_white;
            case BLACK:
                return R.drawable.ic_insulin_black;
            case GREY:
                return R.drawable.ic_insulin_grey;
            default:
                return R.drawable.ic_insulin_none;
        }
    }

    // endregion

    // region Bluetooth

    /** The adapter's bonded devices; empty without an adapter, with Bluetooth off or without permission. */
    public static Iterable<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
        if (adapter == null) {
            return Collections.emptyList();
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            return bonded != null ? bonded : Collections.<BluetoothDevice>emptySet();
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return Collections.emptyList();
        }
    }

    /** Whether the device with this address is bonded (paired) with the phone. */
    public static boolean isBondedDevice(Context context, String address) {
        BluetoothDevice device = remoteDevice(context, address);
        if (device == null) {
            return false;
        }
        try {
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return false;
        }
    }

    /** Same as {@link #isBondedDevice(Context, String)}. */
    public static boolean isDeviceBonded(Context context, String address) {
        return isBondedDevice(context, address);
    }

    /** Whether the device with this address has a GATT connection to the phone now. */
    public static boolean isDeviceConnected(Context context, String address) {
        BluetoothDevice device = remoteDevice(context, address);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (device == null || manager == null) {
            return false;
        }
        try {
            return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
            return false;
        }
    }

    /** Whether a stored device (not marked for deletion) has this Bluetooth address. */
    public static boolean isKnownDevice(Context context, String address) {
        if (address == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(EsystaContract.DevicesContract.CONTENT_URI,
                new String[]{"_id"}, "address = ? AND rest_method != ?",
                new String[]{address, Device.RestMethod.DELETE.name()}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the pairing of the device (BluetoothDevice.removeBond is hidden from the SDK and is
     * called by reflection). Nothing happens for a device that is not bonded.
     */
    public static void removeBond(BluetoothDevice device) {
        try {
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                device.getClass().getMethod("removeBond").invoke(device);
            }
        } catch (SecurityException e) {
            Logger.info(TAG, "Bluetooth permissions are not allowed");
        } catch (ReflectiveOperationException e) {
            Logger.warn(TAG, "removeBond failed for " + device.getAddress() + ": " + e);
        }
    }

    /** Same as {@link #removeBond(BluetoothDevice)}. */
    public static void unpairDevice(BluetoothDevice device) {
        removeBond(device);
    }

    private static BluetoothDevice remoteDevice(Context context, String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getRemoteDevice(address) : null;
    }

    // endregion
}
