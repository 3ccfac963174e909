/*
 * Lists preparation names as strings, each shown in the text1 view of the preparation list item
 * layout.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.prirorio.esysta.R;

import java.util.List;

public class PreparationListAdapter extends ArrayAdapter<String> {
	public PreparationListAdapter(Context context, List<String> objects) {
		super(context, R.layout.preparation_list_item, android.R.id.text1, objects);
	}

}
