package app.events;

/**
 * Bus event: HTTP 403 whose error code has no event of its own (ApiErrorHandler).
 */
public class ForbiddenEvent {
}
