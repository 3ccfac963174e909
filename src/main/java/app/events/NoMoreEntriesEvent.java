package app.events;

/**
 * Bus event: SyncService found nothing older to load (diary paging or day evaluations).
 */
public class NoMoreEntriesEvent {
}
