package input;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.log.GlucoseUnitConverter;

/** The high glucose limit in mmol/L; other is the low limit field, or null for the stored one. */
public class MmollHighLimitWatcher extends LimitWatcher {

    public MmollHighLimitWatcher(Context context, MaterialEditText field, MaterialEditText other, SwitchCompat confirmSwitch) {
        super(context, field, other, confirmSwitch, false, MmollWatcher.MIN, MmollWatcher.MAX);
    }

    @Override
    float fromMgdl(int mgdl) {
        return GlucoseUnitConverter.mgdlToMmoll(mgdl);
    }
}
