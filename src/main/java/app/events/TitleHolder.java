/*
 * Holds one title string, fixed at construction and read via getTitle.
 */
package app.events;

public class TitleHolder {

    private final String title;

    public TitleHolder(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
