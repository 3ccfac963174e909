package adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps a cursor around for passing data to the views
 */
abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private Cursor cursor;

	CursorRecyclerAdapter(Cursor cursor) {
		this.cursor = cursor;
	}

	Cursor getCursor() {
		return cursor;
	}

	Cursor swapCursor(Cursor newCursor) {
		// Passing the same cursor returns null and skips the refresh, so the caller never closes
		// the cursor in use.
		if (this.cursor == newCursor) {
			return null;
		}

		Cursor old = this.cursor;

		this.cursor = newCursor;

		// tell the recycler view to refresh its items
		notifyDataSetChanged();

		// The old cursor is returned open; closing it is up to the caller.
		return old;
	}

	@Override
	public int getItemCount() {
		// A null cursor means zero items.
		if (cursor != null) {
			return cursor.getCount();
		}
		return 0;
	}
}
