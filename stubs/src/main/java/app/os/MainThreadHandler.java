// Stand-in: the Play services tasks internal Handler that the unused copy app/tasks/Tasks posts main-thread
// work to.
package app.os;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {

    public MainThreadHandler(Looper looper) {
        super(looper);
    }
}
