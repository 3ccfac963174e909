/*
 * Holds the shared executors that listeners can run on: one posts to the Android main thread and
 * one runs commands inline.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.os.MainThreadHandler;

import java.util.concurrent.Executor;

/**
 * 任务使用的执行器。
 */
public final class Tasks {

    /**
     * 在主线程上运行命令的执行器。
     */
    public static final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();
    /**
     * 在调用者线程上直接运行命令的执行器。
     */
    static final Executor DIRECT_EXECUTOR = new DirectExecutor();

    private static final class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so commands run later on the main thread, in the order they
         * were posted.
         */
        private final Handler handler = new MainThreadHandler(Looper.getMainLooper());

        public MainThreadExecutor() {
        }

        @Override
        public final void execute(Runnable command) {
            // Returns at once; the command runs when the main looper handles it.
            this.handler.post(command);
        }
    }
}
