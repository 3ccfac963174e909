package events;

/**
 * Bus event: HTTP 429 Too Many Requests (ApiErrorHandler).
 */
public class TooManyRequestsEvent {
}
