package events;

/**
 * Bus event: HTTP 412 Precondition Failed (ApiErrorHandler), e.g. a rejected voucher.
 */
public class PreconditionFailedEvent {
}
