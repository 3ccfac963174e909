package input;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

/** The low glucose limit in mg/dL; other is the high limit field, or null for the stored one. */
public class MgdlLowLimitWatcher extends LimitWatcher {

    public MgdlLowLimitWatcher(Context context, MaterialEditText field, MaterialEditText other, SwitchCompat confirmSwitch) {
        super(context, field, other, confirmSwitch, true, MgdlWatcher.MIN, MgdlWatcher.MAX);
    }

    @Override
    float fromMgdl(int mgdl) {
        return mgdl;
    }
}
