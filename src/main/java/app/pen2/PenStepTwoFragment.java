/*
 * Pen setup step 1, which shows an illustration and a button that opens an information dialog.
 */
package app.pen2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirorio.esysta.R;
import com.squareup.picasso.Picasso;

import app.dialog.OptionsDialog;
import app.log.DialogHelper;
import app.step.StepFragment;


public class PenStepTwoFragment extends StepFragment {

    private void showInfoDialog() {
        OptionsDialog dialog = new OptionsDialog();
        Bundle args = new Bundle();

        // The dialog receives resource ids, not text, for its message and its single OK button.
        args.putInt("message_id", R.string.esysta_bt_pen_step_two_more);
        args.putInt("positive_button_id", android.R.string.ok);

        dialog.setArguments(args);

        // Shown through DialogHelper under OptionsDialog.TAG each time the button is tapped.
        DialogHelper.show(getFragmentManager(), dialog, OptionsDialog.TAG);
    }

    @Override
    public int getStepTitleResId() {
        return R.string.esysta_bt_pen_step_two;
    }

    @Override
    public int getStepId() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_esysta_pen_step_two, container, false);
        ImageView imageView;

        imageView = result.findViewById(R.id.image);

        // Picasso loads the illustration after inflation, so the view may be returned before the
        // image appears.
        Picasso.with(getActivity()).load(R.drawable.esysta_bt_pen_step_two).into(imageView);

        // The only interactive element; tapping it calls showInfoDialog.
        result.findViewById(R.id.btn_further_info)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showInfoDialog();
                    }
                });

        return result;
    }
}
