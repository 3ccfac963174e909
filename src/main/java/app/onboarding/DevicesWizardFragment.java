/*
 * Shows the user's newest non-deleted device as a status line and lists devices in a recycler
 * view. onCreateView inflates the layout, keeps the status view and attaches a DeviceAdapter. Each
 * onResume queries the devices provider again, so the status line reflects changes made while the
 * fragment was hidden.
 */
package app.onboarding;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;

import adapters.DeviceAdapter;
import app.log.AppContext;

public class DevicesWizardFragment extends Fragment {
    private DeviceAdapter adapter;
    private TextView statusText;

    /**
     * Rows marked DELETE in rest_method are left out, and sorting by created descending puts the
     * newest row first. The method returns null when no row is left, and it closes the cursor on
     * both paths.
     */
    private Device readLatestDevice() {
        Cursor cursor = getContext().getContentResolver().query(EsystaContract.DevicesContract.CONTENT_URI, new String[]{}, "rest_method != ?", new String[]{Device.RestMethod.DELETE.name()}, "created DESC");
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            Device latestDevice = Device.fromCursor(cursor);
            cursor.close();
            return latestDevice;
        }
        cursor.close();
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Device latestDevice = readLatestDevice();
        if (latestDevice != null) {
            // The format string takes the model first and the serial number second.
            statusText.setText(String.format(getContext().getString(R.string.onboarding_wizard_devices_connected), latestDevice.getModel(), latestDevice.getSerialNumber()));
            statusText.setVisibility(View.VISIBLE);
        } else {
            // With no device, the line is removed from the layout rather than left blank.
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_onboarding_wizard_devices, container, false);

        statusText = view.findViewById(R.id.device_connected_textview);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new DeviceAdapter(AppContext.getContext(), "extra_parent_activity_wizard");

        // If the layout has no recycler view, the adapter is still built but never attached.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }
}
