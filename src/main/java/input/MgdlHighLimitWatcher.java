package input;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

/** The high glucose limit in mg/dL; other is the low limit field, or null for the stored one. */
public class MgdlHighLimitWatcher extends LimitWatcher {

    public MgdlHighLimitWatcher(Context context, MaterialEditText field, MaterialEditText other, SwitchCompat confirmSwitch) {
        super(context, field, other, confirmSwitch, false, MgdlWatcher.MIN, MgdlWatcher.MAX);
    }

    @Override
    float fromMgdl(int mgdl) {
        return mgdl;
    }
}
