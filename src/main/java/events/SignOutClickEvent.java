package events;

/**
 * Bus event: sign-out was confirmed with the positive button of the sign-out dialog
 * (ConfirmDialog).
 */
public class SignOutClickEvent {
}
