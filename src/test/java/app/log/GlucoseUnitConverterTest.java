package app.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mg/dL <-> mmol/L with 18.0182 mg/dL per mmol/L: whole mg/dL, mmol/L to one decimal. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseUnitConverterTest {

    @Test
    public void convertsBothWaysWithEachUnitsPrecision() {
        assertEquals(3.9f, GlucoseUnitConverter.mgdlToMmoll(70), 0f);
        assertEquals(7.8f, GlucoseUnitConverter.toMmoll(140), 0f);
        assertEquals(35.0f, GlucoseUnitConverter.toMmolL(630), 0f);

        assertEquals(70, GlucoseUnitConverter.mmollToMgdl(3.9f));
        assertEquals(180, GlucoseUnitConverter.mmollToMgdl(10.0f));
        assertEquals(63f, GlucoseUnitConverter.toMgdl(3.5f), 0f);
    }

    @Test
    public void bleStorageValueIsWholeMgdlAndConcentrationIsMmoll() {
        // A meter reporting 5.5 mmol/L is stored as 99 mg/dL and shown again as 5.5 mmol/L.
        int stored = GlucoseUnitConverter.toRaw(5.5f);
        assertEquals(99, stored);
        assertEquals(5.5f, Math.round(GlucoseUnitConverter.fromRaw(stored) * 10f) / 10f, 0f);
    }
}
