/*
 * Attaches each watcher to a fresh MaterialEditText in a themed context and reads the error the
 * field shows after setText. Locale is forced to US before each test and restored after, which
 * fixes decimal parsing and the formatted bounds. The limit tests wire low and high watchers to
 * each other's field and to a confirm switch. The low field is judged against the high field's
 * text or hint, and the high field against the stored low preference when it has no partner field.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.prirorio.esysta.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The value and limit watchers: bounds, an empty field, the order of the limits. */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest {

    /**
     * JUnit creates a new instance for each test, so this captures the locale in force before
     * every test for restoreLocale.
     */
    private final Locale original = Locale.getDefault();
    private Context context;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(original);
    }

    private MaterialEditText field() {
        return new MaterialEditText(context);
    }

    /** The error the field shows after its text is set. */
    private static CharSequence errorFor(MaterialEditText field, String text) {
        // Text watchers run synchronously inside setText, so the error is already set when it is
        // read.
        field.setText(text);
        return field.getError();
    }

    @Test
    public void glucoseValueBoundsInBothUnits() {
        MaterialEditText mgdl = field();
        mgdl.addTextChangedListener(new MgdlWatcher(context, mgdl, false));
        assertNotNull(errorFor(mgdl, "19"));
        assertNull(errorFor(mgdl, "20"));
        assertNull(errorFor(mgdl, "600"));
        // mg/dL accepts 20 through 600 inclusive, and the range message is formatted with those
        // two bounds.
        assertEquals(context.getString(R.string.error_value_range, "20", "600"), errorFor(mgdl, "601"));

        MaterialEditText mmoll = field();
        mmoll.addTextChangedListener(new MmollWatcher(context, mmoll, false));
        assertNotNull(errorFor(mmoll, "1.0"));
        assertNull(errorFor(mmoll, "1.1"));
        assertNull(errorFor(mmoll, "33.3"));
        // mmol/L accepts 1.1 through 33.3 inclusive.
        assertNotNull(errorFor(mmoll, "33.4"));
    }

    @Test
    public void emptyFieldHasNoErrorAndNoNumberHasOne() {
        MaterialEditText mgdl = field();
        mgdl.addTextChangedListener(new MgdlWatcher(context, mgdl, false));
        // A lone separator is not a number and gets the invalid-value error; an empty field gets
        // none.
        assertEquals(context.getString(R.string.error_invalid_value), errorFor(mgdl, "."));
        assertNull(errorFor(mgdl, ""));
    }

    @Test
    public void insulinAndCarbohydratesMustBePositive() {
        MaterialEditText insulin = field();
        insulin.addTextChangedListener(new InsulinValueWatcher(context, insulin, false));
        assertNotNull(errorFor(insulin, "0"));
        assertNull(errorFor(insulin, "0.5"));
        // 0 and 125 are refused, while 0.5 passes.
        assertNotNull(errorFor(insulin, "125"));
        // the placeholder of an interrupted injection
        assertNull(errorFor(insulin, context.getString(R.string.item_application_interrupted)));

        MaterialEditText carbohydrates = field();
        carbohydrates.addTextChangedListener(new ValueTextWatcher(context, carbohydrates));
        assertNotNull(errorFor(carbohydrates, "0"));
        assertNull(errorFor(carbohydrates, "12.25"));
    }

    @Test
    public void lowLimitStaysBelowTheHighField() {
        MaterialEditText low = field();
        MaterialEditText high = field();
        SwitchCompat confirm = new SwitchCompat(context);
        low.addTextChangedListener(new MgdlLowLimitWatcher(context, low, high, confirm));
        high.addTextChangedListener(new MgdlHighLimitWatcher(context, high, low, new SwitchCompat(context)));

        // The high field stays empty, and its hint 140 is the value the low field is compared
        // with.
        high.setHint("140");
        // A low limit equal to the high one is refused and the low field's confirm switch is
        // disabled.
        assertEquals(context.getString(R.string.error_low_limit_order), errorFor(low, "140"));
        assertFalse(confirm.isEnabled());
        // Only the high field is edited here; its change is enough to clear the low field's order
        // error.
        high.setText("180");
        // the order error on the low field is over
        assertNull(low.getError());
        assertNull(errorFor(low, "70"));
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void limitDialogComparesWithTheStoredLimit() {
        // With no partner field, the high watcher compares against the low limit of 90 stored
        // under pref_glucose_limit_low.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_glucose_limit_low", 90).apply();
        MaterialEditText high = field();
        high.addTextChangedListener(new MmollHighLimitWatcher(context, high, null, new SwitchCompat(context)));
        // 90 mg/dL is 5.0 mmol/L
        assertNotNull(errorFor(high, "5"));
        // So 5 is not above the stored low limit and fails, while 5.1 passes.
        assertNull(errorFor(high, "5.1"));
    }

    @Test
    public void editingALimitTakesBackItsConfirmation() {
        MaterialEditText low = field();
        SwitchCompat confirm = new SwitchCompat(context);
        confirm.setChecked(true);
        low.addTextChangedListener(new MgdlLowLimitWatcher(context, low, null, confirm));
        // Any edit of the low field unchecks its confirm switch.
        low.setText("65");
        assertFalse(confirm.isChecked());
    }
}
