/*
 * First RalneNex step screen, which inflates its layout and fills its recycler view with the
 * device items from AppContext through a DeviceSelectAdapter; it has no other state or event
 * handling.
 */
package app.ralnenex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.R;

import adapters.DeviceSelectAdapter;
import app.log.AppContext;
import app.step.StepFragment;

public class RalneNexStepOneFragment extends StepFragment
{
    @Override
    public int getStepTitleResId()
    {
        return R.string.ralnenex_step_one;
    }

    @Override
    protected int getStepId()
    {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ralnenex_step_one, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.ralnenex_recycler_view);
        // The list is filled only when the layout contains the recycler view; otherwise the bare
        // view is returned.
        if (null != recyclerView)
        {
            // Fixed size tells RecyclerView that adapter changes do not resize the view itself, so
            // it can skip relayout on item changes.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new DeviceSelectAdapter(AppContext.getDeviceItems()));
        }
        return view;
    }

}
