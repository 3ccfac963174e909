/*
 * Runnable that hands a failed task's exception, passed through ExceptionMapper.wrap, to its
 * dispatcher's listener.
 */
package app.tasks;

import app.util.ExceptionMapper;

/**
 * 将任务的异常转发给{@link FailureDispatcher}的监听器的Runnable。
 */
final class FailureTask implements Runnable {
    private final FailureDispatcher owner;
    private final Task task;

    FailureTask(FailureDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.listener != null) {
                // The exception is wrapped on the executor's thread, inside the dispatcher's lock,
                // at the moment of delivery.
                owner.listener.onFailure(ExceptionMapper.wrap(task.getException()));
            }
        }
    }
}
