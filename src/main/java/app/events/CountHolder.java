/*
 * Holds an int count in a package-visible field, set by the constructor and read via getCount.
 */
package app.events;

public class CountHolder {

    int count;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
