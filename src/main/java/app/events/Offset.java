/*
 * Holds one int offset, fixed at construction and read via getOffset.
 */
package app.events;

public class Offset {
    private final int offset;

    public Offset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
