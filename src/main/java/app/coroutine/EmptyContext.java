/*
 * Implements a coroutine context with no elements as one shared instance: lookups find nothing,
 * folding returns the initial value, removing a key changes nothing, and adding a context yields
 * that context.
 */
package app.coroutine;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext EMPTY = new EmptyContext();

    /**
     * Private so callers share the EMPTY instance.
     */
    private EmptyContext() {
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        return initial;
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        return null;
    }

    /**
     * Fixed at zero because the context holds no elements.
     */
    public int hashCode() {
        return 0;
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Adding to the empty context gives the other context unchanged.
        return context;
    }

    public String toString() {
        return "EmptyCoroutineContext";
    }
}
