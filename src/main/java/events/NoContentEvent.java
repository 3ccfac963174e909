package events;

/**
 * Bus event: an OAuth request answered 204 No Content (TokenCallback).
 */
public class NoContentEvent {
}
