package app.tasks;

/**
 * 任务失败时接收异常的监听器。
 */
public interface OnFailureListener {

    /**
     * 任务失败时调用。
     *
     * @param e 任务的异常
     */
    void onFailure(Exception e);
}
