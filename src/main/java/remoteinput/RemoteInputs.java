/*
 * Converts arrays of RemoteInputs into Android RemoteInput arrays, one entry at a time through
 * toRemoteInput.
 */
package remoteinput;

import android.app.RemoteInput;

public final class RemoteInputs {

    static RemoteInput toRemoteInput(RemoteInputs remoteInputs) {
        throw null;
    }

    // Converts each entry; a null array gives null
    static RemoteInput [] toRemoteInputs(RemoteInputs[] remoteInputs) {
        if (remoteInputs == null) {
            return null;
        }
        // The result has the same length, and entry i comes from input i.
        RemoteInput[] inputs = new RemoteInput[remoteInputs.length];
        for(int i = 0; i < remoteInputs.length; i++) {
            RemoteInputs remoteInput = remoteInputs[i];
            inputs[i] = toRemoteInput(remoteInput);
        }
        return inputs;
    }

}
