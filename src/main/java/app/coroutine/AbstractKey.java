/*
 * Defines a coroutine context key for an element subtype that also answers to a base key. isKeyOf
 * matches this key or the stored base key, and castElement narrows an element through the supplied
 * cast function.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class AbstractKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {

    private final Function1<CoroutineContext.Element, E> safeCast;
    private final CoroutineContext.Key<?> baseKey;

    public AbstractKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        this.safeCast = (Function1<CoroutineContext.Element, E>) safeCast;
        // A base key that is itself an AbstractKey is replaced by its own stored base, so isKeyOf
        // compares against that root key rather than the intermediate one.
        if (baseKey instanceof AbstractKey) {
            this.baseKey = ((AbstractKey<?, ?>) baseKey).baseKey;
        } else {
            this.baseKey = baseKey;
        }
    }

    public final boolean isKeyOf(CoroutineContext.Key<?> key) {
        boolean result;
        if (key != this && baseKey != key) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final E castElement(CoroutineContext.Element element) {
        E obj = safeCast.invoke(element);
        return obj;
    }
}
