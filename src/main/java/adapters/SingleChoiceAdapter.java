/*
 * Shows string rows using single_list_item and colors each row's text by state: the hint color for
 * the highlighted position, the primary color for the checked position and the primary text color
 * otherwise. Both positions start at Integer.MIN_VALUE, which matches no row.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirorio.esysta.R;

public class SingleChoiceAdapter
  extends ArrayAdapter<String>
{
  private final int primaryColor;
  private final int primaryTextColor;
  private final int hintColor;
  private int highlightedPosition = Integer.MIN_VALUE;
  private int checkedPosition = Integer.MIN_VALUE;

  public SingleChoiceAdapter(Context context, String[] values) {
    super(context, R.layout.single_list_item, android.R.id.text1, values);
    hintColor = ContextCompat.getColor(context, R.color.text_hint);
    primaryColor = ContextCompat.getColor(context, R.color.primary);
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
    View rowView = super.getView(position, convertView, parent);

    TextView text = (TextView)rowView.findViewById(android.R.id.text1);
    // Color is chosen and set on every call because rows are reused through convertView.
    int color = primaryTextColor;
    // Highlight wins when one position is both highlighted and checked, because it is tested
    // first.
    if (highlightedPosition == position) {
      color = hintColor;
    }
    else if (checkedPosition == position) {
      color = primaryColor;
    }
    text.setTextColor(color);

    return rowView;
  }
}
