package events;

/**
 * Bus event: HTTP 401 with error token_2fa_invalid (ApiErrorHandler).
 */
public class Token2faInvalidEvent {
}
