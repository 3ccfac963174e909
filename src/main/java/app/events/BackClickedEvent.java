package app.events;

/**
 * Bus event: back was tapped on the evaluation details (EvaluationDetailsFragment);
 * EvaluationActivity returns to the list.
 */
public class BackClickedEvent {
}
