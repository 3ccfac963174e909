/*
 * Callbacks a step fragment's context must implement: step navigation and an unsupported-device
 * signal.
 */
package app.step;

import java.util.HashMap;

public interface StepHost {
    void navigateToStep(int step, HashMap<String, Object> data);

    void onUnsupported();
}
