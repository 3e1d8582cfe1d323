package app.coroutine;

public abstract interface Continuation<T> {
    public abstract CoroutineContext getContext();

    public abstract void resumeWith(Object result);
}
