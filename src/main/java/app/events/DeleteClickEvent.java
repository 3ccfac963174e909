package app.events;

/**
 * Bus event: the positive button of a delete confirmation (DeleteConfirmDialog) was tapped.
 */
public class DeleteClickEvent {
}
