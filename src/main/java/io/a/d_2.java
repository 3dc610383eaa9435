package io.a;

/**
 * A source of values that observers can subscribe to.
 *
 * @param <T>
 *            the value type
 */
public interface d_2<T> {
    /**
     * Subscribes the given observer to this source.
     * @param observer
     *            the observer to subscribe
     */
    void c(e_2<? super T> observer);
}
