/*
 * Wraps one Evaluation entity in a package-visible field, set at construction and returned by
 * getEvaluation.
 */
package app.events;

import com.prirorio.esysta.entity.Evaluation;

public class EvaluationHolder {

    Evaluation evaluation;

    public EvaluationHolder(Evaluation evaluation) {
        this.evaluation = evaluation;
    }

    public Evaluation getEvaluation() {
        return evaluation;
    }
}
