package input;

/**
 * The carbohydrate value field's filter: up to three digits (grams) and two decimals (BE and KHE,
 * the most that FloatFormatter shows).
 */
public class DecimalInputFilter2 extends DecimalInputFilter {

    public DecimalInputFilter2() {
        super(3, 2);
    }
}
