/*
 * Shows a list of insulin preparation names, each row pairing the name with an image tinted by
 * that preparation's color. getView fills a new or recycled row, sets the name and asks
 * colorForPreparation for a tint. That method maps the color index reported by InsulinUtils onto
 * one of six color resources, or onto the none color when nothing matches.
 */
package adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.R;
import app.log.InsulinUtils;
import com.prirorio.esysta.entity.Insulin;

import java.util.List;

/**
 * an {@link ArrayAdapter} concerning string aka insulin preparation names
 */
public class PreparationAdapter extends ArrayAdapter<String> {

    /**
     * Adds color to the prearaption name while showing the complete list of preparations.
     */
    public PreparationAdapter(Context context, List<String> preparations) {
        // The base class gets the same row layout and text field id that getView uses, so any rows
        // it builds itself put the name in the same text view.
        super(context, R.layout.talrinia_preparation_list_item, android.R.id.text1, preparations);
    }

    /**
     * Get ColorStateList from a color according to the insulin preparation (spinner)
     */
    private ColorStateList colorForPreparation(Context context, String preparation) {
        // This is the tint for any index that matches none of the six listed colors, so an unknown
        // preparation still gets the none color rather than no tint.
        ColorStateList color = ColorStateList
                .valueOf(ContextCompat.getColor(context, R.color.none));

        // The returned int is compared with enum ordinals, so it must be a position in
        // Insulin.Color; for example, the ordinal of PALM_TREE selects R.color.palm_tree.
        int preColor = InsulinUtils.getPreparationColor(context, preparation);
        if (preColor == Insulin.Color.PALM_TREE.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.palm_tree)));
        } else if (preColor == Insulin.Color.CAMEL_RED.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.camel_red)));
        } else if (preColor == Insulin.Color.COSMIC_COBALT.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.cosmic_cobalt)));
        } else if (preColor == Insulin.Color.POMPADOUR.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.pompadour)));
        } else if (preColor == Insulin.Color.BURNING_COALS.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.burning_coals)));
        } else if (preColor == Insulin.Color.OLD_PRUNE.ordinal()) {
            color = ColorStateList
                    .valueOf(ContextCompat.getColor(context, (R.color.old_prune)));
        }
        return color;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        Context context = getContext();

        // A recycled row is reused as it is; only a missing row is inflated, with attach set to
        // false so the parent list adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater
                    .inflate(R.layout.talrinia_preparation_list_item, parent, false);
        }

        TextView text = convertView.findViewById(android.R.id.text1);
        ImageView imageView = convertView.findViewById(R.id.preparation_color_imageview);

        final String preparation = getItem(position);
        text.setText(preparation);
        // The tint is set on every bind because a recycled row still carries the tint of the name
        // it showed before.
        ImageViewCompat
                .setImageTintList(imageView, colorForPreparation(context, preparation));
        return convertView;
    }
}
