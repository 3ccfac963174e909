package app.events;

/**
 * Bus event: a button or list item of an OptionsDialog was tapped. which is the DialogInterface
 * button (BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3) or the list position;
 * clickEventId is the dialog's "click_event_id" argument (-1 when unset), which tells the dialogs
 * apart.
 */
public class DialogClickEvent {
    private final int which;
    private final int clickEventId;

    public DialogClickEvent(int which, int clickEventId) {
        this.which = which;
        this.clickEventId = clickEventId;
    }

    public int getWhich() {
        return which;
    }

    public int getClickEventId() {
        return clickEventId;
    }
}
