/*
 * Fourth RalneNex step screen, which inflates its layout, keeps the connection image view, and
 * lets a caller swap that image to match a pen color.
 */
package app.ralnenex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;

import app.step.LifecycleFragment;

public class RalneNexStepFourFragment extends LifecycleFragment
{
    private ImageView connectionImage;

    @Override
    public int getStepTitleResId()
    {
        return R.string.ralnenex_step_four;
    }

    @Override
    protected int getStepId()
    {
        return 3;
    }


    /**
     * Blue and silver share one drawable, and red and turquoise share another; any other color
     * leaves the image unchanged, and a null color throws from the switch. Call it only after
     * onCreateView, because connectionImage is null until then.
     */
    public void showPenImage(Insulin.Color color)
    {
        switch (color)
        {
            case BLUE:
            case SILVER:
                connectionImage.setImageResource(R.drawable.ralnenex_6_connect_phone);
                break;

            case RED:
            case TURQUOISE:
                connectionImage.setImageResource(R.drawable.ralnenex_echoplus_connect_phone);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ralnenex_step_four, container, false);
        connectionImage = view.findViewById(R.id.connection_imageview);
        return view;
    }


}
