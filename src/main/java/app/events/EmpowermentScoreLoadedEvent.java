package app.events;

/**
 * Bus event: SyncService stored the empowerment score.
 */
public class EmpowermentScoreLoadedEvent {
}
