/*
 * Feeds a RecyclerView that lists Bluetooth devices found by a scan, below an intro row that holds
 * the scan button. Row 0 is always the intro, row 1 is a subheader only once a device exists, and
 * devices follow from row 2, so every index lookup subtracts 2, or 1 when there are no devices.
 * addDevice, clearDevices and setScanning change the shared state and send the matching change
 * notices. The view holders pass scan button clicks and device clicks on to the two listeners
 * given to the constructor.
 */
package adapters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import app.analytics.GenericBgmHandler;
import app.analytics.SanofiTalriNiaHandler;
import app.ble.gatt.BaseGattCallback;

import java.util.ArrayList;

public class ScanDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final OnScanButtonClickListener scanButtonListener;

    @NonNull
    private final OnDeviceClickListener deviceClickListener;

    private final int TYPE_INTRO = 0;

    private final int TYPE_SUBHEADER = 1;

    private final int TYPE_DEVICE = 2;

    /**
     * Kept in step with scanRecords: both are appended together in addDevice and cleared together,
     * so the same index gives a device and its scan record.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    private final ArrayList<ScanRecord> scanRecords = new ArrayList<>();

    /**
     * Read only by bindIntro; setScanning rebinds the intro row after changing it.
     */
    private boolean scanning;


    public ScanDeviceAdapter(
            @NonNull OnScanButtonClickListener scanButtonListener,
            @NonNull OnDeviceClickListener deviceClickListener
    )
    {
        this.scanButtonListener = scanButtonListener;
        this.deviceClickListener = deviceClickListener;
    }

    private void bindIntro(IntroViewHolder viewHolder) {
        // While a scan runs, the button is disabled so a second scan can't be started from it.
        if (scanning) {
            viewHolder.scanButton.setEnabled(false);
            viewHolder.scanButton.setText(R.string.btn_scan_disabled);
        } else {
            viewHolder.scanButton.setEnabled(true);
            viewHolder.scanButton.setText(R.string.btn_scan_enabled);
        }
    }

    private void bindDevice(DeviceViewHolder viewHolder, int position) {

        BluetoothDevice device = getDevice(position);
        // A null name sends the row down the scan record branch below.
        String deviceName = BaseGattCallback.getDeviceNameSafe(device);

        ScanRecord record = getScanRecord(position);

        // A readable name is shown as it is or placed into one of the meter format strings;
        // without a name, the scan record decides between the advertisement format with its
        // service data hex and the plain hardware address.
        if (deviceName != null) {

            if (GenericBgmHandler.matchesMeterPlus(deviceName)) {
                // Accu-Check Guide
                viewHolder.nameText.setText(String.format(
                        Application.getInstance().getString(R.string.roche_accu_chek_guide),
                        deviceName));
            } else if (GenericBgmHandler.matchesName(deviceName)) {
                // Accu-Chek Aviva
                viewHolder.nameText.setText(String.format(
                        Application.getInstance().getString(R.string.roche_accu_chek_aviva),
                        deviceName));
            } else {
                viewHolder.nameText.setText(deviceName);
            }

        } else {

            if (SanofiTalriNiaHandler.isSanofiAdvertisement(record)) {
                // Sanofi TalriNia
                viewHolder
                        .nameText
                        .setText(String.format(
                                Application.getInstance().getString(R.string.sanofi_talrinia),
                                SanofiTalriNiaHandler.extractServiceDataHex(record)));

            } else {
                viewHolder.nameText.setText(device.getAddress());
            }
        }

        // Only the last row hides its divider; with two devices the count is 4, so the row at
        // position 3 gets GONE.
        viewHolder.divider.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.GONE);
    }

    private BluetoothDevice getDevice(int position) {
        // Maps an adapter position to a list index; with devices present, position 2 is index 0.
        return devices.get(position - (hasDevices() ? 2 : 1));
    }

    private ScanRecord getScanRecord(int position) {
        return scanRecords.get(position - (hasDevices() ? 2 : 1));
    }

    private boolean isIntroPosition(int position) {
        return position == 0;
    }

    private boolean isSubheaderPosition(int position) {
        return hasDevices() && position == 1;
    }

    private boolean hasDevices() {
        return !devices.isEmpty();
    }

    public void addDevice(BluetoothDevice device, ScanRecord scanRecord) {
        String deviceHwAddress = device.getAddress();

        // Devices are matched by hardware address, so repeated scan results for one device add no
        // row, and their newer scan record is dropped.
        for (BluetoothDevice existingDevice : devices) {
            if (TextUtils.equals(deviceHwAddress, existingDevice.getAddress())) {
                return;
            }
        }

        devices.add(device);
        scanRecords.add(scanRecord);
        // This is computed after the add, so it is the new last position; with three devices it is
        // 3 + 1 = 4, the last of five rows.
        int position = devices.size() + (hasDevices() ? 1 : 0);
        if (devices.size() == 1) {
            // The first device brings the subheader row (position 1) with it.
            notifyItemRangeInserted(1, 2);
        } else {
            notifyItemInserted(position);
        }
    }

    public void clearDevices() {
        devices.clear();
        scanRecords.clear();
        // A full refresh is used because clearing also removes the subheader row, leaving only the
        // intro.
        notifyDataSetChanged();
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // One intro row, plus a subheader once any device exists: 0 devices give 1 row and 3
        // devices give 5.
        return devices.size() + (hasDevices() ? 2 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The intro check comes first, so position 0 is never typed as a subheader or a device.
        if (isIntroPosition(position)) {
            return TYPE_INTRO;
        } else if (isSubheaderPosition(position)) {
            return TYPE_SUBHEADER;
        } else {
            return TYPE_DEVICE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isIntroPosition( position)) {
            bindIntro((IntroViewHolder)holder);
        } else if (isSubheaderPosition(position)) {
            // no data to bind
        } else {
            bindDevice((DeviceViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    )
    {

        // Layouts are picked by view type; any type other than intro or subheader gets a device
        // row.
        switch (viewType) {
            case TYPE_INTRO:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.scan_device_intro, parent, false);
                return new IntroViewHolder(view);

            case TYPE_SUBHEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.scan_device_subheader, parent, false);
                return new SubheaderViewHolder(view);

            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.scan_device_item, parent, false);
                return new DeviceViewHolder(view);
        }
    }

    private class IntroViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;

        private final Button scanButton;

        private IntroViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.text);
            scanButton = itemView.findViewById(R.id.button);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanButtonListener != null) {
                        scanButtonListener.onScanButtonClick();
                    }
                }
            });
        }
    }

    private class SubheaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;

        private SubheaderViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.text);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;

        private final View divider;

        private DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text);
            divider = itemView.findViewById(R.id.divider);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click looks up the row's current position through getDevice and hands
                    // only the device's hardware address to the listener.
                    if (deviceClickListener != null) {
                        deviceClickListener
                                .onDeviceClick(getDevice(getAdapterPosition()).getAddress());
                    }
                }
            });
        }
    }

    public interface OnScanButtonClickListener {
        void onScanButtonClick();
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(String deviceHwAddress);
    }
}
