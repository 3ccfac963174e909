/*
 * Pairs an Insulin color with a text label, both fixed at construction and returned unchanged;
 * neither is checked for null.
 */
package app.events;

import com.prirorio.esysta.entity.Insulin;

public class ColorLabel {

    private final Insulin.Color color;
    private final String label;

    public ColorLabel(Insulin.Color color, String label) {
        this.color = color;
        this.label = label;
    }

    public Insulin.Color getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }
}
