package input;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.log.GlucoseUnitConverter;

/** The low glucose limit in mmol/L; other is the high limit field, or null for the stored one. */
public class MmollLowLimitWatcher extends LimitWatcher {

    public MmollLowLimitWatcher(Context context, MaterialEditText field, MaterialEditText other, SwitchCompat confirmSwitch) {
        super(context, field, other, confirmSwitch, true, MmollWatcher.MIN, MmollWatcher.MAX);
    }

    @Override
    float fromMgdl(int mgdl) {
        return GlucoseUnitConverter.mgdlToMmoll(mgdl);
    }
}
