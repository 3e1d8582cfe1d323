/*
 * Runs a chain of suspendable frames without recursion: resumeWith starts at this frame, calls
 * invokeSuspend with the incoming result, then moves to that frame's completion and repeats with
 * the new result. It stops early if a frame returns the suspended marker. Otherwise it hands the
 * last result to the first completion that is not a BaseContinuationImpl. Thrown exceptions are
 * turned into failure results, so they travel up the chain like values. getCallerFrame and
 * toString read the same completion link for stack inspection.
 */
package app.coroutine2;

import java.io.Serializable;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseContinuationImpl
        implements Continuation<Object>, CoroutineStackFrame, Serializable {

    public StackTraceElement getStackTraceElement () {
        return MemoryMonitor.describe(this);
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<Object> completion = this.completion;
        return completion instanceof CoroutineStackFrame
                ? (CoroutineStackFrame) completion
                : null;
    }

    @Override
    public final void resumeWith(Object result) {
        Object param = result;
        Continuation<Object> completion = this;
        // The loop lets each finished frame pass its result to its parent without nesting Java
        // calls, so stack depth stays flat however long the chain is.
        do {
            FrameGuardKt.checkFrame(completion);
            BaseContinuationImpl curr = (BaseContinuationImpl) completion;
            // The parent is read before invokeSuspend runs so the next iteration knows where to
            // go. A frame built with the no-argument constructor has a null completion and fails
            // this check.
            completion = curr.completion;
            Intrinsics.checkNotNull(completion);
            try {
                param = curr.invokeSuspend(param);
                // A suspended frame returns here; it will be resumed later through another
                // resumeWith call on the same frame.
                if (param == IntrinsicsKt.getCOROUTINE_SUSPENDED())
                    return;

                // Success and failure are both passed as a Result (a success is the value itself,
                // a failure a Result.Failure), so an exception travels up the chain like a value.

            } catch (Throwable throwable) {
                Result.Companion companion = Result.Companion;
                param = ResultKt.createFailure(throwable);
            }

            // Runs once the frame has finished, whether it succeeded or failed, so an interceptor
            // wrapper is released only after its frame is done.
            curr.releaseIntercepted();
        } while (completion instanceof BaseContinuationImpl);

        // The outermost non-frame continuation receives the final value or failure exactly once.
        completion.resumeWith(param);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        Object stackTraceElement = this.getStackTraceElement();
        // Falls back to the class name when MemoryMonitor.describe yields null.
        if (stackTraceElement == null) {
            stackTraceElement = this.getClass().getName();
        }
        stringBuilder.append("Continuation at ");
        stringBuilder.append(stackTraceElement);
        return stringBuilder.toString();
    }

    protected abstract Object invokeSuspend (Object param);

    protected void releaseIntercepted () {

    }

    private Continuation<Object> completion;

    public BaseContinuationImpl(Continuation<Object> completion) {
        super();
        this.completion = completion;
    }

    public BaseContinuationImpl() {
        super();
    }
}
