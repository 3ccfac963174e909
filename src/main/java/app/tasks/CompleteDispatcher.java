/*
 * Adapts an OnCompleteListener to the internal CompletionListener: each completion, successful or
 * not, is posted to the executor as a CompleteTask.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * 任务完成时将其派发给{@link OnCompleteListener}的完成监听器。
 */
final class CompleteDispatcher<TResult> implements CompletionListener<TResult> {

    final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    OnCompleteListener<TResult> listener;

    /**
     * @param executor 运行监听器的执行器
     * @param listener 监听器本身
     */
    public CompleteDispatcher(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * 如果监听器存在，通过执行器将任务转发给它。
     */
    @Override
    public final void onComplete(Task<TResult> task) {
        // This null check only skips scheduling; CompleteTask checks the listener again when it
        // runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        // Runs on the caller's thread when the executor is direct.
        executor.execute(new CompleteTask(this, task));
    }
}
