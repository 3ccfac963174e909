package events;

/**
 * Bus event: HTTP 403 with error session_timeout (ApiErrorHandler).
 */
public class SessionTimeoutEvent {
}
