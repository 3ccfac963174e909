package app.events;

/**
 * Bus event: a page of older diary entries was stored (SyncService.requestMore); more may follow.
 */
public class MoreEntriesAvailableEvent {
}
