/*
 * Shows stored devices from a database cursor in a RecyclerView, one row per cursor row. The
 * adapter starts with no cursor, so the list stays empty until swapCursor supplies one. Binding
 * moves that shared cursor to the row's position and builds a Device from it. Each row's look is
 * chosen by product: pens get a battery icon and a needle badge tinted with the insulin color, one
 * product shows only insulin data, and all other devices show their manufacturer. Taps are passed
 * to the listener with the row's adapter position.
 */
package adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;

import app.analytics.GenericBgmHandler;
import app.log.AppContext;

public class DeviceListAdapter extends CursorRecyclerAdapter<DeviceListAdapter.DeviceViewHolder> {
	private final Context context;
	private final OnDeviceClickListener listener;

	private final Drawable batteryAlertIcon;
	private final Drawable batteryLowIcon;
	private final Drawable batteryMidIcon;
	private final Drawable batteryFullIcon;
	/**
	 * Insulin type labels are indexed by the ordinal of the device's insulin type, so the array's
	 * order has to follow the enum's order.
	 */
	private final String[] insulinTypes;

	private final int noColor;
	private final int greenColor;
	private final int yellowColor;
	private final int redColor;
	private final int blueColor;
	private final int whiteColor;
	private final int blackColor;
	private final int greyColor;
	private final int silverColor;
	private final int turquoiseColor;
	private final int palmTreeColor;
	private final int camelRedColor;
	private final int cosmicCobaltColor;
	private final int pompadourColor;
	private final int burningCoalsColor;
	private final int oldPruneColor;

	public DeviceListAdapter(Context context, OnDeviceClickListener listener) {
		super(null);
		this.context = context;
		this.listener = listener;
		// Drawables and colors are looked up once per adapter, so each bind only picks among ready
		// values instead of reading resources while scrolling.
		this.batteryAlertIcon = ContextCompat.getDrawable(context, R.drawable.ic_battery_alert_18dp);
		this.batteryLowIcon = ContextCompat.getDrawable(context, R.drawable.ic_battery_30_18dp);
		this.batteryMidIcon = ContextCompat.getDrawable(context, R.drawable.ic_battery_60_18dp);
		this.batteryFullIcon = ContextCompat.getDrawable(context, R.drawable.ic_battery_full_18dp);
		this.noColor = ContextCompat.getColor(context, R.color.none);
		this.greenColor = ContextCompat.getColor(context, R.color.green);
		this.yellowColor = ContextCompat.getColor(context, R.color.yellow);
		this.redColor = ContextCompat.getColor(context, R.color.red);
		this.blueColor = ContextCompat.getColor(context, R.color.blue);
		this.whiteColor = ContextCompat.getColor(context, R.color.white);
		this.blackColor = ContextCompat.getColor(context, R.color.black);
		this.greyColor = ContextCompat.getColor(context, R.color.grey);
		this.silverColor = ContextCompat.getColor(context, R.color.silver);
		this.turquoiseColor = ContextCompat.getColor(context, R.color.turquoise);
		this.palmTreeColor = ContextCompat.getColor(context, R.color.palm_tree);
		this.camelRedColor = ContextCompat.getColor(context, R.color.camel_red);
		this.cosmicCobaltColor = ContextCompat.getColor(context, R.color.cosmic_cobalt);
		this.pompadourColor = ContextCompat.getColor(context, R.color.pompadour);
		this.burningCoalsColor = ContextCompat.getColor(context, R.color.burning_coals);
		this.oldPruneColor = ContextCompat.getColor(context, R.color.old_prune);
		insulinTypes = context.getResources().getStringArray(R.array.insulin_types);
	}

	private void setBatteryIcon(ImageView iv, int percent) {
		// Each threshold is an inclusive upper bound: 20 or less shows the alert icon, 21 to 50
		// the low one, 51 to 80 the mid one, and anything above 80 the full one. For example, 50
		// gives the low icon and 81 the full one; negative values fall into the alert case.
		Drawable icon = percent <= 20 ? batteryAlertIcon : percent <= 50 ? batteryLowIcon :
				percent <= 80 ? batteryMidIcon : batteryFullIcon;
		iv.setImageDrawable(icon);
	}

	/**
	 * Returns a resolved color value, ready for tinting, taken from the fields set in the
	 * constructor; a color not listed here, including null, gives noColor.
	 */
	private int getInsulinColorResource(Device d) {
		Insulin.Color ic = d.getInsulinColor();

		if (Insulin.Color.GREEN == ic)
			return greenColor;
		else if (Insulin.Color.YELLOW == ic)
			return yellowColor;
		else if (Insulin.Color.RED == ic)
			return redColor;
		else if (Insulin.Color.BLUE == ic)
			return blueColor;
		else if (Insulin.Color.WHITE == ic)
			return whiteColor;
		else if (Insulin.Color.BLACK == ic)
			return blackColor;
		else if (Insulin.Color.GREY == ic)
			return greyColor;
		else if (Insulin.Color.SILVER == ic)
			return silverColor;
		else if (Insulin.Color.TURQUOISE == ic)
			return turquoiseColor;
		else if (Insulin.Color.PALM_TREE == ic)
			return palmTreeColor;
		else if (Insulin.Color.CAMEL_RED == ic)
			return camelRedColor;
		else if (Insulin.Color.COSMIC_COBALT == ic)
			return cosmicCobaltColor;
		else if (Insulin.Color.POMPADOUR == ic)
			return pompadourColor;
		else if (Insulin.Color.BURNING_COALS == ic)
			return burningCoalsColor;
		else if (Insulin.Color.OLD_PRUNE == ic)
			return oldPruneColor;
		else
			return noColor;
	}

	/**
	 * Widens the base method to public. It returns the previous cursor, or null when the same
	 * cursor is passed again, in which case no refresh happens; the old cursor is handed back and
	 * is not closed here.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		return super.swapCursor(newCursor);
	}

	/**
	 * Every call moves the adapter's one cursor, so its position changes. Throws when there is no
	 * cursor or the position is outside its rows.
	 */
	public Device getDevice(int position) {
		Cursor c = getCursor();
		if (c == null || !c.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position " + position);
		}
		return Device.fromCursor(c);
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position) {
		Device device = getDevice(position);
		Device.Product product = device.getProduct();
		// The default image comes from the device; the insulin-only branch below replaces it with
		// an insulin icon.
		DeviceViewHolder.getImageView(holder).setImageResource(AppContext.getDeviceIcon(device));

		// The model is normalized before it is written into the name text on the next step.
		if (Device.Product.GENERIC_BGM == product) {
			GenericBgmHandler.normalizeModel(device);
		}

		DeviceViewHolder.getNameText(holder).setText(device.getModel());

		// The icon is set for every product, even where a branch below hides the battery view.
		setBatteryIcon(DeviceViewHolder.getBatteryView(holder), device.getLastBatteryValue());

		// Holders are recycled, so every branch sets the visibility of both the battery and badge
		// views itself; otherwise a row could keep the state of the device it showed before.
		if (Device.Product.PRIRORIO_ESYSTA_BT_PEN == product
				|| Device.Product.TALRINIA == product) {
			//set needle color according to insulin color
			DeviceViewHolder.getBatteryView(holder).setVisibility(View.VISIBLE);
			DeviceViewHolder.getIconView(holder).setVisibility(View.VISIBLE);
			DeviceViewHolder.getIconView(holder).setImageResource(R.drawable.ic_needle_round);

			int needleColor = getInsulinColorResource(device);
			// Tints the needle drawable with the insulin color; an unknown color gives noColor.
			ImageViewCompat.setImageTintList(DeviceViewHolder.getIconView(holder), ColorStateList.valueOf(needleColor));

			DeviceViewHolder.getSubtext1(holder).setText(device.getInsulinPreparation());
			// A type whose ordinal is past the end of the labels array throws
			// ArrayIndexOutOfBoundsException.
			DeviceViewHolder.getSubtext2(holder).setText(insulinTypes[device.getInsulinType().ordinal()]);

			//talrinia specific handling
			if (Device.Product.TALRINIA == product) {

				//show the device name
				DeviceViewHolder.getNameText(holder).setText(device.getName());

				//hide battery value if the device is not bonded
				if (!AppContext.isDeviceBonded(context, device.getAddress())) {
					// The battery was made visible above, so only unbonded devices lose it here.
					DeviceViewHolder.getBatteryView(holder).setVisibility(View.GONE);
				}

			}
		} else if (Device.Product.RALNENEX == product) {

			//show the device name
			DeviceViewHolder.getNameText(holder).setText(device.getName());

			//hide battery value and needle badge
			DeviceViewHolder.getBatteryView(holder).setVisibility(View.GONE);
			DeviceViewHolder.getIconView(holder).setVisibility(View.GONE);

			//icon according to the insulin color
			DeviceViewHolder.getImageView(holder).setImageResource(AppContext.getInsulinIcon(device.getInsulinColor()));

			//replace manufacturer and model with preparation and type
			DeviceViewHolder.getSubtext1(holder).setText(device.getInsulinPreparation());
			DeviceViewHolder.getSubtext2(holder).setText(insulinTypes[device.getInsulinType().ordinal()]);

		} else {

			DeviceViewHolder.getBatteryView(holder).setVisibility(View.GONE);
			DeviceViewHolder.getIconView(holder).setVisibility(View.GONE);

			DeviceViewHolder.getSubtext1(holder).setText(device.getManufacturer());
			// Cleared so a recycled row doesn't keep a type label from a pen or insulin row.
			DeviceViewHolder.getSubtext2(holder).setText(null);
		}

	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.my_device_list_item, parent, false);

		return new DeviceViewHolder(v);
	}

	/**
	 * The item id is read from the cursor row at the position and follows the same failure rule as
	 * getDevice.
	 */
	@Override
	public long getItemId(int position) {
		Cursor c = getCursor();
		if (c == null || !c.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position " + position);
		}
		return Device.getIdFromCursor(c);
	}

	public interface OnDeviceClickListener {
		public void onDeviceClick(int position);
	}

	/**
	 * This class is inner, not static, so its click handler can reach the adapter's listener.
	 */
	class DeviceViewHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;
		private final TextView nameText;
		private final ImageView batteryView;
		private final ImageView iconView;
		private final TextView subtext1;
		private final TextView subtext2;

		private DeviceViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.image);
			nameText = (TextView) itemView.findViewById(R.id.text);
			batteryView = (ImageView) itemView.findViewById(R.id.battery);
			iconView = (ImageView) itemView.findViewById(R.id.icon);
			subtext1 = (TextView) itemView.findViewById(R.id.subtext1);
			subtext2 = (TextView) itemView.findViewById(R.id.subtext2);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The position is read at click time, so it reflects moves since binding;
						// it can be NO_POSITION (-1) while the item is being removed.
						listener.onDeviceClick(getAdapterPosition());
					}
				}
			});
		}

		/**
		 * These static accessors take the holder explicitly and return the views found once in the
		 * constructor.
		 */
		static ImageView getBatteryView(DeviceViewHolder ths) {
			return ths.batteryView;
		}

		static ImageView getIconView(DeviceViewHolder ths) {
			return ths.iconView;
		}

		static ImageView getImageView(DeviceViewHolder ths) {
			return ths.imageView;
		}

		static TextView getSubtext1(DeviceViewHolder ths) {
			return ths.subtext1;
		}

		static TextView getSubtext2(DeviceViewHolder ths) {
			return ths.subtext2;
		}

		static TextView getNameText(DeviceViewHolder ths) {
			return ths.nameText;
		}
	}
}
