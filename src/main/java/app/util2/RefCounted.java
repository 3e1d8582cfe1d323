package app.util2;

/**
 * Holder that counts users of one value; it starts with one reference held by its creator.
 */
public class RefCounted<T>
{
    // items ---
    private int refCount = 1;
    private T value;


    // constructor ---
    public RefCounted(T value)
    {
        this.value = value;
    }

    // public methods ---
    public void retain() { refCount++; }

    public T getValue() { return value; }

    /**
     * Decreases refCount by 1, when the final refCount reach 0 the method returns false.
     */
    public boolean release()
    {
        // Releasing past zero is an error rather than letting the count go negative.
        if (refCount < 1)
        {
            throw new IllegalStateException("not retains available to subtract");
        }

        // False means this call dropped the last reference.
        return (--refCount) > 0;
    }

} // end of RefCounted
