/*
 * Pen setup step 2, which shows a fixed title and a single illustration.
 */
package app.pen2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirorio.esysta.R;
import com.squareup.picasso.Picasso;

import app.step.StepFragment;


public class PenStepThreeFragment extends StepFragment {

    @Override
    public int getStepTitleResId() {
        return R.string.esysta_bt_pen_step_three;
    }

    @Override
    public int getStepId() {
        return 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_esysta_pen_step_three, container, false);
        ImageView imageView = result.findViewById(R.id.image);

        // Picasso fills the image view after inflation, using the activity as its context, so the
        // view may be returned before the image appears.
        Picasso.with(getActivity()).load(R.drawable.esysta_bt_pen_step_three).into(imageView);

        return result;
    }
}
