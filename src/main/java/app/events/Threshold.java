/*
 * Holds one int value, fixed at construction and read via getValue.
 */
package app.events;

public class Threshold {
    private final int value;

    public Threshold(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
