/*
 * Lists color names, giving each row a filled CircleView swatch chosen by matching Insulin.Color
 * ordinals, a check mark on the checked row and hint-colored text on the highlighted row. Callers
 * set the highlighted and checked positions, and getView reads both each time a row is drawn, so
 * changes show up when rows are next drawn.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.ui.widget.CircleView;

public class ColorListAdapter
  extends ArrayAdapter<String>
{
  private final Context context;
  private final int hintColor;
  private final int primaryTextColor;
  /**
   * Integer.MIN_VALUE means that no row is highlighted or checked, because no real row position
   * can equal it.
   */
  private int highlightedPosition = Integer.MIN_VALUE;
  private int checkedPosition = Integer.MIN_VALUE;

  public ColorListAdapter(Context context, String[] values) {
    super(context, R.layout.color_list_item, android.R.id.text1, values);
    this.context = context;
    hintColor = ContextCompat.getColor(context, R.color.text_hint);
    primaryTextColor = ContextCompat.getColor(context, R.color.primary_text);
  }

  public void setHighlighted(int position) {
    highlightedPosition = position;
  }

  public void setChecked(int position) {
    checkedPosition = position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // The superclass inflates or reuses color_list_item and sets text1 to the string at this
    // position.
    View rowView = super.getView(position, convertView, parent);

    // With nothing highlighted (Integer.MIN_VALUE), row i shows the color with ordinal i + 1,
    // e.g. row 0 shows ordinal 1. Once a highlight is set, row i shows ordinal i,
    // so the whole list shifts by one.
    int posRes = highlightedPosition == Integer.MIN_VALUE ? position + 1 : position;
    CircleView iconView = (CircleView)rowView.findViewById(R.id.icon);
    // Compares posRes with each listed constant's ordinal in turn; the first match chooses the
    // color resource.
    if (Insulin.Color.GREEN.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.green));
    else if (Insulin.Color.YELLOW.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.yellow));
    else if (Insulin.Color.RED.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.red));
    else if (Insulin.Color.BLUE.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.blue));
    else if (Insulin.Color.SILVER.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.silver));
    else if (Insulin.Color.TURQUOISE.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.turquoise));
    else if (Insulin.Color.PALM_TREE.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.palm_tree));
    else if (Insulin.Color.CAMEL_RED.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.camel_red));
    else if (Insulin.Color.COSMIC_COBALT.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.cosmic_cobalt));
    else if (Insulin.Color.POMPADOUR.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.pompadour));
    else if (Insulin.Color.BURNING_COALS.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.burning_coals));
    else if (Insulin.Color.OLD_PRUNE.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.old_prune));
    else if (Insulin.Color.WHITE.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.white));
    else if (Insulin.Color.BLACK.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.black));
    else if (Insulin.Color.GREY.ordinal() == posRes)
      iconView.setFillColor(ContextCompat.getColor(context, R.color.grey));
    else {
      // Any posRes that matches none of the listed ordinals falls through to R.color.none.
      iconView.setFillColor(ContextCompat.getColor(context, R.color.none));
    }

    ImageView check = (ImageView)rowView.findViewById(R.id.check);
    // Visibility is set on every call because rows are reused through convertView; a row that kept
    // an old value could show a check it does not own.
    check.setVisibility(checkedPosition == position ? View.VISIBLE : View.GONE);

    TextView text = (TextView)rowView.findViewById(android.R.id.text1);
    // Text color is reset on every call for the same reuse reason. It compares the raw position,
    // not posRes.
    text.setTextColor(highlightedPosition == position ? hintColor : primaryTextColor);

    return rowView;
  }
}
