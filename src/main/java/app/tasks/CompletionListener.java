package app.tasks;

/**
 * 任务完成时被通知的内部监听器。
 */
interface CompletionListener<TResult> {

  /**
   * 任务完成时调用。
   */
  void onComplete(Task<TResult> task);
}
