package app.events;

/**
 * Bus event: SyncService finished loading the current evaluation (also when none came back).
 */
public class CurrentEvaluationLoadedEvent {
}
