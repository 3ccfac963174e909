/*
 * Holds one int amount, fixed at construction and read via getAmount.
 */
package app.events;

public class Quantity {
    private final int amount;

    public Quantity(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
