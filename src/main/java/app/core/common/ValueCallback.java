/*
 * Reports the outcome of an asynchronous operation: a value on success or a message on failure.
 */
package app.core.common;

public interface ValueCallback<T> {
    void onSuccess(T t);

    void onError(String errorMessage);
}
