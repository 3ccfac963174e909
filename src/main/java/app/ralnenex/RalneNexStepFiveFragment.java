package app.ralnenex;

import com.prirorio.esysta.R;

import app.step.FinalStepFragment;

public class RalneNexStepFiveFragment extends FinalStepFragment
{
    @Override
    public int getStepId()
    {
        // Step ids count from zero across the five RalneNex steps, so the fifth step is 4.
        return 4;
    }

    @Override
    protected int getDescriptionResId()
    {
        return R.string.ralnenex_step_five_text;
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.ralnenex_step_five_title;
    }
}
