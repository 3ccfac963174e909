/*
 * Immutable holder for one int size, fixed at construction and read through getSize.
 */
package app.events;

public class Bucket {
    private final int size;

    public Bucket(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
