package app.events;

/**
 * Bus event: the positive button of a delete confirmation (ConfirmDialog2) was tapped.
 */
public class DeleteClickEvent {
}
