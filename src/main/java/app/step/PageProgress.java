/*
 * Mutable holder for a current position and a total count, read and set through plain accessors
 * with no range checks.
 */
package app.step;

public class PageProgress {
    private int current;
    private int total;

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
