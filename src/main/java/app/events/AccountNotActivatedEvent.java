package app.events;

/**
 * Bus event: HTTP 403 with error account_not_activated (ApiErrorHandler).
 */
public class AccountNotActivatedEvent {
}
