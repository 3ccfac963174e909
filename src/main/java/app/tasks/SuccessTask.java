/*
 * Runnable that passes a successful task's result to its dispatcher's listener.
 */
package app.tasks;

/**
 * 将任务的结果转发给{@link SuccessDispatcher}的监听器的Runnable。
 */
final class SuccessTask implements Runnable {
    private final SuccessDispatcher owner;
    private final Task task;

    SuccessTask(SuccessDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.listener != null) {
                // getResult is read here, when the runnable runs, under the dispatcher's lock.
                owner.listener.onSuccess(task.getResult());
            }
        }
    }
}
