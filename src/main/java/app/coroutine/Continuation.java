/*
 * Declares a continuation's coroutine context and the callback that resumes it with a result.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;

public abstract interface Continuation<T> {
    public abstract CoroutineContext getContext();

    public abstract void resumeWith(Object result);
}
