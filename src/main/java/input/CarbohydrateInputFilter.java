package input;

/**
 * The carbohydrate value field's filter: up to three digits (grams) and two decimals (BE and KHE,
 * the most that FloatFormatter shows).
 */
public class CarbohydrateInputFilter extends DecimalInputFilter {

    public CarbohydrateInputFilter() {
        super(3, 2);
    }
}
