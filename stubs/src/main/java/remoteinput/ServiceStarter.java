// Bridge: the app's name for androidx.core.app.JobIntentService (enqueue = enqueueWork, handleIntent = onHandleWork).
package remoteinput;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public abstract class ServiceStarter extends JobIntentService {

    public static void enqueue(Context context, Class<?> cls, int jobId, Intent work) {
        enqueueWork(context, cls, jobId, work);
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }
}
