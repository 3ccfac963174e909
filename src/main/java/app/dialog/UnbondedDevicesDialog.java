/*
 * Lists the devices whose addresses arrive in the unbonded_devices_id argument. It queries the
 * devices content provider for their name, manufacturer, model and serial number and adds one text
 * line per matching row. Two buttons in the inflated layout either close the dialog, or close it
 * and open MyDevicesActivity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.MyDevicesActivity;

import java.util.ArrayList;


public class UnbondedDevicesDialog extends DialogFragment {

   public static final String TAG = "i0";

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Callers must pass an ArrayList of address strings under this key.
      final ArrayList<String> unbondedDevicesIds = (ArrayList<String>) getArguments().getSerializable("unbonded_devices_id");

      final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_Dialog_Primary);

      View view = View.inflate(getContext(), R.layout.dialog_unbonded_devices, null);
      Button myDevicesBtn = view.findViewById(R.id.my_devices_btn);
      Button cancelBtn = view.findViewById(R.id.cancel_btn);
      LinearLayout linearLayout = view.findViewById(R.id.devices_linear_layout);

      cancelBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });
      myDevicesBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
            startActivity(new Intent(getActivity(), MyDevicesActivity.class));
         }
      });


      ContentResolver resolver = getActivity().getContentResolver();
      final Uri CONTENT_URI = EsystaContract.DevicesContract.CONTENT_URI;
      final String[] projection = new String[]{
              "name",
              "manufacturer",
              "model",
              "serial_number"
      };

      // Builds one "address = ?" placeholder per id, joined with OR. With three ids the loop runs
      // twice, giving three placeholders that line up with the three entries copied into args.
      StringBuilder where = new StringBuilder("address = ?");
      String[] args = new String[unbondedDevicesIds.size()];
      unbondedDevicesIds.toArray(args);
      for (int i = 0; i < unbondedDevicesIds.size() - 1; i++) {
         where.append(" OR address = ?");
      }

      // Addresses are passed as bound selection arguments rather than spliced into the clause
      // text.
      Cursor deviceCursor = resolver.query(CONTENT_URI, projection, where.toString(), args, null);


      // Each row becomes its own full-width TextView, filled through the string resource's format
      // with the name, manufacturer, model and serial number read by the Device helpers.
      while (deviceCursor.moveToNext()) {
         TextView textView = new TextView(getActivity());
         textView.setLayoutParams(new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT));
         textView.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
         textView.setText(String.format(getString(R.string.unbonded_devices_dialog_device),
                 Device.getNameFromcursor(deviceCursor),
                 Device.getManufacturerFromCursor(deviceCursor),
                 Device.getModelFromCursor(deviceCursor),
                 Device.getSerialNumberFromCursor(deviceCursor)));
         linearLayout.addView(textView);
      }

      // The cursor is closed once all rows are read, before the view is handed to the builder.
      deviceCursor.close();

      linearLayout.setVisibility(View.VISIBLE);

      builder.setView(view);

      final AlertDialog dialog = builder.create();
      // ADJUST_RESIZE lets the window shrink rather than be covered when a soft keyboard appears.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      return dialog;
   }

}
