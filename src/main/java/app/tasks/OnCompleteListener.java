package app.tasks;

/**
 * 任务完成（无论成功或失败）时接收回调的监听器。
 *
 * @param <TResult> 任务的结果类型
 */
public interface OnCompleteListener<TResult> {

    /**
     * 任务完成时调用。
     *
     * @param task 已完成的任务
     */
    void onComplete(Task<TResult> task);
}
