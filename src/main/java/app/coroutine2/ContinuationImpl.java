/*
 * Adds a coroutine context and a lazily created intercepted continuation to a frame.
 * getIntercepted asks the context's interceptor to wrap this frame on the first call and caches
 * the result. releaseIntercepted, which the base resumeWith calls after the frame finishes, hands
 * that wrapper back to the interceptor and stores CompletedContinuation.INSTANCE in the slot.
 */
package app.coroutine2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContinuationImpl extends BaseContinuationImpl {

    /**
     * Null until getIntercepted first runs; transient, so it is not serialized with the frame.
     */
    private transient Continuation<Object> intercepted;

    private CoroutineContext context;

    @Override
    protected void releaseIntercepted () {
        Continuation<Object> local = intercepted;
        // Nothing is returned to the interceptor when no wrapper was ever made, or when the cached
        // value is this frame itself.
        if (local != null && local != this) {
            CoroutineContext.Element key = getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(key);
            ((ContinuationInterceptor) key).releaseInterceptedContinuation(local);
        }
        // The sentinel is non-null, so a later getIntercepted returns it instead of intercepting
        // again.
        intercepted = CompletedContinuation.INSTANCE;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext result = context;
        Intrinsics.checkNotNull(result);
        return result;
    }

    public final Continuation<Object> getIntercepted() {
        Continuation<Object> result = intercepted;
        if (result == null) {
            ContinuationInterceptor
                    interceptor = getContext().get(ContinuationInterceptor.Key);

            if (interceptor != null)
                result = interceptor.interceptContinuation(this);

            // With no interceptor in the context, or a null wrapper, the frame acts as its own
            // intercepted continuation.
            if (result == null)
                result = this;

            intercepted = result;
        }
        return result;
    }

    public ContinuationImpl(Continuation<Object> resultContinuation,
                            CoroutineContext coroutineContext) {
        super(resultContinuation);

        this.context = coroutineContext;
    }
}
