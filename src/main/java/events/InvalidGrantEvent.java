package events;

/**
 * Bus event: HTTP 403 with error invalid_grant (ApiErrorHandler).
 */
public class InvalidGrantEvent {
}
