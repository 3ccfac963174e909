package input;

/** A glucose value or limit in mmol/L: up to two digits and one decimal. */
public class MmollLimitFilter extends DecimalInputFilter {

    public MmollLimitFilter() {
        super(2, 1);
    }
}
