/*
 * Holds completion listeners in insertion order and hands each one the task on drain. The lock
 * guards only queue access, so listeners run outside it.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * 按加入顺序保存待通知的{@link CompletionListener}，入队和出队均同步进行。
 */
final class CallbackQueue<TResult> {

  @GuardedBy("mLock")
  private Queue<CompletionListener<TResult>> pending;

  @GuardedBy("mLock")
  private boolean draining;

  private final Object lock = new Object();

  /**
   * 添加一个待通知的监听器。
   */
  public final void enqueue(CompletionListener<TResult> listener) {
    synchronized (lock) {
      // The queue is created on the first enqueue.
      if (pending == null) {
        pending = new ArrayDeque<>();
      }

      pending.add(listener);
    }
  }

  /**
   * 依次取出所有待通知的监听器并以指定任务通知它们；
   * 若队列为空或已在处理中则直接返回。
   */
  public final void drain(Task<TResult> task) {
    synchronized (lock) {
      if (pending == null || draining) {
        return;
      }

      // The flag makes any concurrent or re-entrant drain return at once, so one thread delivers
      // listeners at a time and in order. Listeners added meanwhile are picked up by the running
      // loop.
      draining = true;
    }

    while (true) {
      CompletionListener<TResult> nextListener;

      synchronized (lock) {
        nextListener = pending.poll();

        if (nextListener == null) {
          draining = false;
          return;
        }
      }

      // Called outside the lock, so a listener may enqueue more listeners without deadlock.
      nextListener.onComplete(task);
    }
  }
}
