/*
 * Holds one label string, set by the constructor and read by getLabel.
 */
package app.events;

public class LabelHolder {
    private String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
