/*
 * Unchecked exception that carries another throwable as its cause.
 */
package app.tasks;

/**
 * 包装另一个异常的运行时异常。
 */
public class TaskRuntimeException extends RuntimeException {
    public TaskRuntimeException(Throwable cause) {
        super(cause);
    }
}
