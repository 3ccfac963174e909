/*
 * Runnable that delivers a completed task to its dispatcher's listener.
 */
package app.tasks;

/**
 * 将任务转发给{@link CompleteDispatcher}的监听器的Runnable。
 */
final class CompleteTask implements Runnable {
    private final CompleteDispatcher owner;
    private final Task task;

    CompleteTask(CompleteDispatcher owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // Holds the dispatcher's lock during the callback, so the null check and the call happen
        // together.
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onComplete(task);
            }
        }
    }
}
