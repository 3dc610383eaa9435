package io.a;

import io.a.b.b;

/**
 * Receives the notifications pushed by a {@link d_2}.
 *
 * @param <T>
 *            the value type
 */
public interface e_2<T> {
    /**
     * Receives the handle for this subscription.
     */
    void a(b disposable);

    /**
     * Receives the error that ends the notifications.
     */
    void a(Throwable error);

    void a_(T value);

    void e_();
}
