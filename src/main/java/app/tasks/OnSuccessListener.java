package app.tasks;

/**
 * 任务成功完成时接收结果的监听器。
 *
 * @param <TResult> 任务的结果类型
 */
public interface OnSuccessListener<TResult> {

    /**
     * 任务成功完成时以其结果调用。
     *
     * @param result 任务的结果
     */
    void onSuccess(TResult result);
}
