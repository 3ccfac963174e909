/*
 * Holds one int index, fixed at construction and read via getIndex.
 */
package app.events;

public class SlotIndex {
    private final int index;

    public SlotIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
