/*
 * Adapts an OnSuccessListener: completions of unsuccessful tasks are dropped, and successful ones
 * are posted to the executor as a SuccessTask that passes on the result.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * 任务成功时将其结果派发给{@link OnSuccessListener}的完成监听器。
 */
final class SuccessDispatcher<TResult> implements CompletionListener<TResult> {

    final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    OnSuccessListener<? super TResult> listener;

    /**
     * @param executor 运行监听器的执行器
     * @param listener 监听器本身
     */
    public SuccessDispatcher(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * 如果任务成功且监听器存在，通过执行器转发给它。
     */
    @Override
    public final void onComplete(Task<TResult> task) {
        // Failed and canceled tasks both stop here; the task's state is checked without taking the
        // lock.
        if (!task.isSuccessful()) {
            return;
        }

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        // With a direct executor, the listener runs before onComplete returns.
        executor.execute(new SuccessTask(this, task));
    }
}
