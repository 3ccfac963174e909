/*
 * Pairs a CharSequence with an Insulin.Type; the text is kept as given, so a mutable CharSequence
 * can still change after construction.
 */
package app.events;

import com.prirorio.esysta.entity.Insulin;

public class TypedText {

    private final CharSequence text;
    private final Insulin.Type type;

    public TypedText(CharSequence text, Insulin.Type type) {
        this.text = text;
        this.type = type;
    }

    public CharSequence getText() {
        return text;
    }

    public Insulin.Type getType() {
        return type;
    }
}
