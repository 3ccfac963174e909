package app.events;

/**
 * Bus event: the Back key was pressed in a KeyBackEditText, before the input method saw it.
 */
public class BackPressEvent {
}
