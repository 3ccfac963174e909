/*
 * Last step screen that fills a title and text from resources and wires two buttons: one opens the
 * help screen and the other opens the instructions screen. Both buttons pass on whether the wizard
 * launched this flow, which is read from the fragment arguments, and tell the host through
 * onUnsupported before starting the new activity. The host reference is held only between onAttach
 * and onDetach.
 */
package talrinia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.TalriNiaHelpActivity;
import com.prirorio.esysta.ui.TalriNiaInstructionsActivity;

import app.step.FinalStepFragment;
import app.step.StepHost;

public class TalriNiaFinalStepFragment extends FinalStepFragment {

    /**
     * Host activity, set by the cast in onAttach and cleared in onDetach; both click handlers call
     * it.
     */
    private StepHost listener;

    @Override
    public int getStepId() {
        return 5;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.talrinia_final_step_text_one;
    }

    @Override
    protected int getTitleResId() {
        return R.string.talrinia_final_step_title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement StepHost, or this cast throws ClassCastException.
        listener = (StepHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talrinia_step_six, container, false);

        TextView title = rootView.findViewById(R.id.title);
        TextView text = rootView.findViewById(R.id.text);
        title.setText(getTitleResId());
        text.setText(getDescriptionResId());

        // The arguments must carry the parent-activity string, and a missing bundle or key throws
        // here. The flag is true only when the string equals the wizard value.
        boolean parent = getArguments().getString("com.prirorio.esysta.extra.PARENT_ACTIVITY")
                .equals("extra_parent_activity_wizard");

        rootView.findViewById(R.id.button_help).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent help = new Intent(
                                getContext(),
                                TalriNiaHelpActivity.class);
                        help.putExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER", true);
                        help.putExtra("extra_parent_activity_wizard", parent);
                        // If the target activity is already in the task, the activities above it
                        // are cleared instead of a second copy being stacked.
                        help.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The host is told before the activity starts, while this fragment is
                        // still attached.
                        listener.onUnsupported();
                        startActivity(help);
                    }
                });

        rootView.findViewById(R.id.button_mounting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent startup = new Intent(
                                getContext(),
                                TalriNiaInstructionsActivity.class);
                        startup.putExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER", true);
                        startup.putExtra("extra_parent_activity_wizard", parent);
                        startup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        listener.onUnsupported();
                        startActivity(startup);
                    }
                });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
