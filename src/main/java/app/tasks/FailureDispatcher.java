/*
 * Adapts an OnFailureListener: on completion it drops successful and canceled tasks and posts the
 * rest to the executor as a FailureTask.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * 任务既未成功也未取消时将其派发给{@link OnFailureListener}的完成监听器。
 */
/*package*/ final class FailureDispatcher<TResult> implements CompletionListener<TResult> {
    final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * 如果任务失败且监听器存在，通过执行器转发给它。
     */
    @Override
    public final void onComplete(Task<TResult> task) {
        // Canceled tasks are skipped too, so cancellation never reaches the failure listener.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }

        // The listener is checked again inside FailureTask when the runnable runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new FailureTask(this, task));
    }
}
