package events;

/**
 * Bus event: HTTP 401 other than the 2FA codes (ApiErrorHandler); a signed-in app refreshes its
 * token.
 */
public class UnauthorizedEvent {
}
