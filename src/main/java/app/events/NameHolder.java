/*
 * Holds one name string given at construction and returned unchanged.
 */
package app.events;

public class NameHolder {
    private final String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
