/*
 * Holds one int level, fixed at construction and read via getLevel.
 */
package app.events;

public class Priority {
    private final int level;

    public Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
