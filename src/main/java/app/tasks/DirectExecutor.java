/*
 * Runs each command synchronously on the calling thread, before execute returns.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * 在调用者线程上直接运行命令的执行器。
 */
final class DirectExecutor implements Executor {

  @Override
  public final void execute(Runnable command) {
    command.run();
  }
}
