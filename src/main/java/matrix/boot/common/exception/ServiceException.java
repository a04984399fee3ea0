/*
 * Unchecked exception that wraps a cause, optionally with a message; AssertUtil throws it with a
 * null cause.
 */
package matrix.boot.common.exception;

/**
 * 业务异常，不受检
 */
public class ServiceException extends RuntimeException {

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
