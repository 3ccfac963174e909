/*
 * Lists Device objects and, when one is tapped, starts the setup stepper activity for that
 * device's Product, passing the device and the parent activity name as extras. For TALRINIA it
 * first shows an OptionsDialog, and the stepper starts only when a DialogClickEvent with id 1000
 * and the positive button reaches DialogClickListener through the repository's Otto event bus. The
 * tapped device, kept in selectedDevice, and the Context taken in onCreateViewHolder are shared by
 * the click handler and the event listener. Hosts call unregisterListener and registerListener to
 * detach and reattach that listener.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.OptionsDialog;
import app.events.DialogClickEvent;
import app.log.AppContext;
import app.log.DialogHelper;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.stepper.aktivmed.glucocheckgold.AktivmedGlucoCheckGoldStepper;
import com.prirorio.esysta.stepper.ascensia.contour_care.AscensiaContourCareStepper;
import com.prirorio.esysta.stepper.ascensia.contour_next.AscensiaContourNextStepper;
import com.prirorio.esysta.stepper.ascensia.contour_next_one.AscensiaContourNextOneStepper;
import com.prirorio.esysta.stepper.beurer.gl49.BeurerGL49Stepper;
import com.prirorio.esysta.stepper.beurer.gl50evo.BeurerGL50evoStepper;
import com.prirorio.esysta.stepper.esysta.pen.EsystaPenStepper;
import com.prirorio.esysta.stepper.generic.bgm.GenericBGMStepper;
import com.prirorio.esysta.stepper.generic.pen.GenericPenStepper;
import com.prirorio.esysta.stepper.ralnenex.RalneNexStepper;
import com.prirorio.esysta.stepper.sanofi.talrinia.TalriNiaStepper;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class DeviceAdapter
  extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>
{
  private final ArrayList<Device> devices;
  private final String parentActivity;
  /**
   * Set on every tap before the product check, and read later by DialogClickListener once the
   * dialog has been answered.
   */
  private Device selectedDevice;
  /**
   * Null until the first holder is created. showTalriniaDialog casts it to AppCompatActivity.
   */
  private Context context;
  /**
   * Replaced in every onCreateViewHolder call, and the previous instance is unregistered first, so
   * at most one instance stays subscribed.
   */
  private DialogClickListener dialogListener;

  class DeviceViewHolder
    extends RecyclerView.ViewHolder
  {
    private final ImageView icon;
    private final TextView model;
    private final TextView manufacturer;

    private DeviceViewHolder(View itemView)
    {
      super(itemView);

      icon = ((ImageView)itemView.findViewById(R.id.image));
      model = ((TextView)itemView.findViewById(R.id.text));
      manufacturer = ((TextView)itemView.findViewById(R.id.subtext));

      itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Stored in a field because the TALRINIA path finishes later in DialogClickListener,
          // which needs the same device.
          DeviceAdapter.this.selectedDevice = DeviceAdapter.this.getDeviceForPosition(getAdapterPosition());
          Device.Product product = DeviceAdapter.this.selectedDevice.getProduct();

          Intent intent = null;
          // Maps each handled Product to its stepper activity. A product with no branch here
          // leaves intent null.
          if (Device.Product.PRIRORIO_ESYSTA_BT_PEN == product)
            intent = new Intent(DeviceAdapter.this.context, EsystaPenStepper.class);
          else if (Device.Product.GENERIC_PEN == product)
            intent = new Intent(DeviceAdapter.this.context, GenericPenStepper.class);
          else if (Device.Product.RALNENEX == product)
            intent = new Intent(DeviceAdapter.this.context, RalneNexStepper.class);
          else if (Device.Product.TALRINIA == product) {
            // Returning here skips the shared startActivity below; for this product the launch
            // happens in onDialogClickEvent.
            DeviceAdapter.this.showTalriniaDialog();
            return;
          }
          else if (Device.Product.BEURER_GL_50_EVO == product)
            intent = new Intent(DeviceAdapter.this.context, BeurerGL50evoStepper.class);
          else if (Device.Product.BEURER_GL_49 == product)
            intent = new Intent(DeviceAdapter.this.context, BeurerGL49Stepper.class);
          else if (Device.Product.ASCENSIA_CONTOUR_CARE == product)
            intent = new Intent(DeviceAdapter.this.context, AscensiaContourCareStepper.class);
          else if (Device.Product.ASCENSIA_CONTOUR_NEXT == product)
            intent = new Intent(DeviceAdapter.this.context, AscensiaContourNextStepper.class);
          else if (Device.Product.ASCENSIA_CONTOUR_NEXT_ONE == product)
            intent = new Intent(DeviceAdapter.this.context, AscensiaContourNextOneStepper.class);
          else if (Device.Product.AKTIVMED_GLUCOCHECK_GOLD == product)
            intent = new Intent(DeviceAdapter.this.context, AktivmedGlucoCheckGoldStepper.class);
          else if (Device.Product.GENERIC_BGM == product) {
            intent = new Intent(DeviceAdapter.this.context, GenericBGMStepper.class);
          }
          // Products without a matching branch do nothing when tapped.
          if (intent == null) {
            return;
          }

          // DialogClickListener puts the same two extras, so both launch paths pass the same data.
          intent.putExtra("com.prirorio.esysta.extra.DEVICE", DeviceAdapter.this.selectedDevice);
          intent.putExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY", DeviceAdapter.this.parentActivity);
          DeviceAdapter.this.context.startActivity(intent);
        }
      });
    }
  }

  public DeviceAdapter(ArrayList<Device> devices, String parentActivity) {
    this.devices = devices;
    this.parentActivity = parentActivity;
  }

  private Device getDeviceForPosition(int position) {
    return devices.get(position);
  }

  // Shows the charging hint; the stepper is started once the hint is confirmed.
  private void showTalriniaDialog() {
    OptionsDialog dialog = new OptionsDialog();

    Bundle args = new Bundle();
    args.putInt("positive_button_id", android.R.string.ok);
    // onDialogClickEvent handles only events with this id, so the two values must change together.
    args.putInt("click_event_id", 1000);
    args.putInt("view_id", R.layout.dialog_talrinia_charge_hint);
    dialog.setArguments(args);

    // The cast needs the Context stored by onCreateViewHolder to be an AppCompatActivity. That
    // method always runs before any row exists to be tapped.
    DialogHelper.showDialog(
      ((AppCompatActivity)context)
      .getSupportFragmentManager(), dialog, OptionsDialog.TAG);
  }

  @Override
  public void onBindViewHolder(DeviceViewHolder holder, int position)
  {
    Device device = getDeviceForPosition(position);

    holder.icon.setImageResource(AppContext.getDeviceImage(device));
    holder.model.setText(device.getModel());
    holder.manufacturer.setText(device.getManufacturer());

    // Generic products hide the manufacturer. INVISIBLE keeps the view's space, so rows keep the
    // same height. Both branches set visibility because holders are reused.
    if ((device.getProduct() == Device.Product.GENERIC_BGM) || (device.getProduct() == Device.Product.GENERIC_PEN))
      holder.manufacturer.setVisibility(View.INVISIBLE);
    else
      holder.manufacturer.setVisibility(View.VISIBLE);
  }

  @Override
  public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);

    // The click handlers and DialogClickListener use this context to build and start intents.
    context = parent.getContext();

    // Unregisters the old listener before a new one is registered. Without this, each new holder
    // would add another subscriber, and one positive click could start the stepper several times.
    if (dialogListener != null) {
      Application.getInstance().getRepository().unregister(dialogListener);

      dialogListener = null;
    }

    dialogListener = new DialogClickListener();
    Application.getInstance().getRepository().register(dialogListener);

    return new DeviceViewHolder(itemView);
  }

  /**
   * Leaves the field set, so registerListener can subscribe the same instance again later. Before
   * any holder exists, both methods do nothing.
   */
  public void unregisterListener() {
    if (dialogListener != null)
      Application.getInstance().getRepository().unregister(dialogListener);
  }

  public void registerListener()
  {
    if (dialogListener != null)
      Application.getInstance().getRepository().register(dialogListener);
  }

  @Override
  public int getItemCount()
  {
    return devices.size();
  }

  private class DialogClickListener
  {
    private DialogClickListener()
    {
    }

    @Subscribe
    public void onDialogClickEvent(DialogClickEvent event)
    {
      // Handles only the event id set in showTalriniaDialog.
      if (event.getClickEventId() != 1000)
      {
        return;
      }

      // Only the positive button starts the TalriNia stepper; any other button just closes the
      // dialog.
      if (event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
        Intent intent = new Intent(context, TalriNiaStepper.class);
        intent.putExtra("com.prirorio.esysta.extra.DEVICE", selectedDevice);
        intent.putExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY", parentActivity);
        context.startActivity(intent);
      }
    }
  }
}
