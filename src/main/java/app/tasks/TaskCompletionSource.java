/*
 * Producer side of a task: it owns one TaskImpl, hands it out typed as Task, and completes it
 * through the set methods.
 */
package app.tasks;

/**
 * 持有一个{@link Task}并可设置其结果或异常的来源。
 *
 * @param <TResult> 任务的结果类型
 */
public class TaskCompletionSource<TResult> {
    /**
     * Created with the source, so getTask returns the same instance on every call.
     */
    private final TaskImpl<TResult> task = new TaskImpl<TResult>();

    public TaskCompletionSource() {
    }

    /**
     * 返回与此来源关联的任务。
     */
    public Task<TResult> getTask() {
        return task;
    }

    /**
     * 以异常完成任务。
     */
    public void setException(Exception e) {
        // The set methods delegate to TaskImpl, and the try variants report through their return
        // value whether completion was applied.
        task.setException(e);
    }

    /**
     * 以结果完成任务。
     */
    public void setResult(TResult result) {
        task.setResult(result);
    }

    /**
     * 尝试以异常完成任务。
     *
     * @return 是否设置成功
     */
    public boolean trySetException(Exception e) {
        return task.trySetException(e);
    }

    /**
     * 尝试以结果完成任务。
     *
     * @return 是否设置成功
     */
    public boolean trySetResult(TResult result) {
        return task.trySetResult(result);
    }

}
