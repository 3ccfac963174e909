/*
 * Holds one int value, fixed at construction and read via getValue.
 */
package app.events;

public class Sequence {
    private final int value;

    public Sequence(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
