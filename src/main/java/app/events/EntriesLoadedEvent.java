package app.events;

/**
 * Bus event: SyncService merged a refresh of the diary entries.
 */
public class EntriesLoadedEvent {
}
