package app.events;

/**
 * Bus event: the positive button of a discard-changes dialog (ConfirmActionDialog) was tapped.
 */
public class DiscardClickEvent {
}
