package app.tasks;

import java.util.concurrent.Executor;

/**
 * 异步操作的表示。
 *
 * @param <TResult> 任务的结果类型
 */
public abstract class Task<TResult> {

    /**
     * 添加在任务完成（成功或失败）时调用的监听器。
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /**
     * 添加在任务完成时于指定执行器上调用的监听器。
     */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

    /**
     * 添加在任务失败时调用的监听器。
     */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    /**
     * 添加在任务失败时于指定执行器上调用的监听器。
     */
    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    /**
     * 添加在任务成功时调用的监听器。
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /**
     * 添加在任务成功时于指定执行器上调用的监听器。
     */
    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

    /**
     * 返回任务失败的异常。
     */
    public abstract Exception getException();

    /**
     * 返回任务的结果。
     */
    public abstract TResult getResult();

    /**
     * 任务是否已取消。
     */
    public abstract boolean isCanceled();

    /**
     * 任务是否已完成（成功或失败）。
     */
    public abstract boolean isComplete();

    /**
     * 任务是否已成功完成。
     */
    public abstract boolean isSuccessful();

}
