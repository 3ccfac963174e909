/*
 * Shows four selectable rows, one for each fixed insulin color, each labelled with a device's
 * model and manufacturer. Rows 0 and 1 use the first device, and rows 2 and 3 the second. A tap
 * makes that row the only selected one and rebinds the old and new rows. Binding the selected row
 * highlights it and posts a ColorLabel with the row's color and device name to the app repository.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;

import java.util.ArrayList;

import app.events.ColorLabel;
import app.log.AppContext;

public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.ColorViewHolder> {
	/**
	 * Holds at most one position, because each click clears the list before adding.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<>();
	private ArrayList<Insulin.Color> colors = new ArrayList<>();
	private ArrayList<Device> devices;

	public DeviceSelectAdapter(ArrayList<Device> devices) {
		// Row order is set here: position 0 is silver, 1 blue, 2 red and 3 turquoise. The row
		// count follows this list's size.
		colors.add(Insulin.Color.SILVER);
		colors.add(Insulin.Color.BLUE);
		colors.add(Insulin.Color.RED);
		colors.add(Insulin.Color.TURQUOISE);
		this.devices = devices;
	}

	private Insulin.Color getColor(int position) {
		return colors.get(position);
	}

	private Device getDevice(int position) {
		// There are two rows per device. For example, position 3 maps to device 1 (3 / 2), so the
		// list needs at least two devices for all four rows.
		return devices.get(position / 2);
	}

	@Override
	public void onBindViewHolder(ColorViewHolder holder, int position) {
		Insulin.Color col = getColor(position);
		Device dev = getDevice(position);
		ColorViewHolder.getImageView(holder).setImageResource(AppContext.getInsulinIcon(col));
		ColorViewHolder.getNameText(holder).setText(dev.getModel());
		ColorViewHolder.getSubtextView(holder).setText(dev.getManufacturer());

		if (!selectedPositions.contains(position)) {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
		} else {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.product_tour_bg));

			// The label is posted on every bind of the selected row, so any rebind of that row
			// posts the same label again.
			Application.getInstance().getRepository().post(new ColorLabel(getColor(position), dev.getName()));
		}
	}

	@Override
	public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.device_list_item, parent, false);

		return new ColorViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return colors.size();
	}

	class ColorViewHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;
		private final TextView nameText;
		private final TextView subtextView;

		private ColorViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.image);
			nameText = (TextView) itemView.findViewById(R.id.text);
			subtextView = (TextView) itemView.findViewById(R.id.subtext);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deselect the previously selected item
					if (!selectedPositions.isEmpty()) {
						int lastPosition = selectedPositions.get(0);
						selectedPositions.clear();
						// The old row is notified after the list is cleared, so its rebind paints
						// it white.
						getOuter().notifyItemChanged(lastPosition);
					}
					// The new position is stored before notifying, so the rebind sees the row as
					// selected and posts its label.
					selectedPositions.add(getAdapterPosition());
					getOuter().notifyItemChanged(getAdapterPosition());
				}
			});
		}

		static ImageView getImageView(ColorViewHolder ths) {
			return ths.imageView;
		}

		static TextView getSubtextView(ColorViewHolder ths) {
			return ths.subtextView;
		}

		static TextView getNameText(ColorViewHolder ths) {
			return ths.nameText;
		}
		private DeviceSelectAdapter getOuter() {
			return DeviceSelectAdapter.this;
		}
	}
}
