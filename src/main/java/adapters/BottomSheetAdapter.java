/*
 * Shows a RecyclerView list whose first row is a fixed header inflated from bottom_sheet_header,
 * followed by one icon-and-label row per Entry. Tapping a row passes its Entry to the
 * OnItemSelectedListener. Because of the header, adapter positions are one more than list indexes,
 * so getItemCount, getItemViewType and getItemForPosition all apply the same shift. The header row
 * is never bound with data.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.R;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  private final List<Entry> items;
  private final OnItemSelectedListener listener;
  private final int headerType = 0;
  private final int itemType = 1;

  public BottomSheetAdapter(ArrayList<Entry> items, OnItemSelectedListener listener)
  {
    this.items = items;
    this.listener = listener;
  }

  private void bindItem(ItemViewHolder holder, int position) {
    Entry item = getItemForPosition(position);
    holder.icon.setImageResource(item.getIconRes());
    holder.label.setText(item.getLabelRes());
  }

  // Position 0 is the header, so items are shifted by one.
  private Entry getItemForPosition(int position) {
    // Example: adapter position 3 reads items.get(2). Position 0 would ask for index -1, so
    // callers must pass only non-header positions.
    return items.get(position - 1);
  }

  private boolean isHeaderPosition(int position) {
    return position == 0;
  }

  @Override
  public int getItemCount() {
    // The header is always counted, so three entries give four rows and an empty list still shows
    // the header alone.
    return 1 + items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Returns 0 for the header and 1 for every other row, and onCreateViewHolder picks the layout
    // by these same numbers, so the two must change together.
    return isHeaderPosition(position) ? 0 : 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (isHeaderPosition(position)) {
      // The header has nothing to bind, and the ItemViewHolder cast below would fail on a
      // HeaderViewHolder, so this return must come first.
      return;
    }
    bindItem((ItemViewHolder)holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Only view type 0 gets the header layout; any other value gets an item row.
    if (viewType == 0) {
      return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_header, parent, false));
    }
    return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false));
  }

  public static class Entry
  {
    /**
     * Both values are resource ids: iconRes goes to setImageResource and labelRes to setText in
     * bindItem.
     */
    private final int iconRes;
    private final int labelRes;

    public Entry(int iconRes, int labelRes)
    {
      this.iconRes = iconRes;
      this.labelRes = labelRes;
    }

    int getIconRes() {
      return iconRes;
    }

    public int getLabelRes() {
      return labelRes;
    }
  }

  private class HeaderViewHolder extends RecyclerView.ViewHolder
  {
    HeaderViewHolder(View itemView)
    {
      super(itemView);
    }
  }

  private class ItemViewHolder extends RecyclerView.ViewHolder
  {
    private final ImageView icon;
    private final TextView label;

    ItemViewHolder(View itemView)
    {
      super(itemView);

      icon = ((ImageView)itemView.findViewById(R.id.image));
      label = ((TextView)itemView.findViewById(R.id.text));

      itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) {
          // With no listener, taps do nothing. getAdapterPosition gives the row's current adapter
          // position, which getItemForPosition shifts past the header.
          if (BottomSheetAdapter.this.listener != null)
            BottomSheetAdapter.this.listener.onItemSelected(BottomSheetAdapter.this.getItemForPosition(getAdapterPosition()));
        }
      });
    }
  }

  public static abstract interface OnItemSelectedListener
  {
    public abstract void onItemSelected(BottomSheetAdapter.Entry item);
  }
}
