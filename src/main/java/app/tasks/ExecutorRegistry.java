/*
 * Routes executors through a static decorator that starts as the identity.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * 保存当前的{@link ExecutorDecorator}并用它装饰执行器。
 */
public final class ExecutorRegistry {

    private static final ExecutorDecorator IDENTITY = executor -> executor;
    /**
     * Only the identity is assigned here, so decorate returns its argument unchanged.
     */
    private static ExecutorDecorator factory = IDENTITY;

    /**
     * 装饰一个{@link Executor}。
     *
     * @return 经当前装饰器处理的执行器，默认原样返回
     */
    public static Executor decorate(Executor executor) {
        return factory.decorate(executor);
    }
}
