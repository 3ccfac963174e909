package events;

/**
 * Bus event: HTTP 401 with error token_2fa_expired (ApiErrorHandler).
 */
public class Token2faExpiredEvent {
}
