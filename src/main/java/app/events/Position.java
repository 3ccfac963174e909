/*
 * Holds one int index, fixed at construction and read via getIndex.
 */
package app.events;

public class Position {
    private final int index;

    public Position(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
