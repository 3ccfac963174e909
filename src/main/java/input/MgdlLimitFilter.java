package input;

/** A glucose value or limit in mg/dL: a whole number of up to three digits. */
public class MgdlLimitFilter extends DecimalInputFilter {

    public MgdlLimitFilter() {
        super(3, 0);
    }
}
