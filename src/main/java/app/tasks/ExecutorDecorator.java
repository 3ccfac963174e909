package app.tasks;

import java.util.concurrent.Executor;

/**
 * 装饰一个{@link Executor}。
 */
public interface ExecutorDecorator {

    /**
     * Decorate an {@link Executor}
     *
     * @return the decorated executor
     */
    Executor decorate(Executor executor);
}
