package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * A specialized iterator for int ranges.
 */
public final class IntRangeIterator extends IntIterator {

    /**
     * Flag to indicate if there are still elements to be iterated with next
     */
    private boolean remaining;

    /**
     * Last element from the range to be iterated in the iterator
     */
    private final int last;

    /**
     * Step between values used for iteration
     */
    private final int step;

    /**
     * Next value in the iteration
     */
    private int next;

    /**
     * Constructor for the iterator
     * @param first First element of the iterator
     * @param last Last element to be returned by the iterator
     * @param step Step in value to be used during iteration
     */
    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // A positive step runs upward, and zero or a negative step downward, so an empty range
        // sets remaining to false at once.
        if (this.step > 0) {
            this.remaining = first <= last;
        } else {
            this.remaining = first >= last;
        }
        // An empty range sets next to last, so the first nextInt call sees last with remaining
        // false and throws.
        this.next = this.remaining ? first :this.last;
    }

    @Override
    public boolean hasNext() {
        return this.remaining;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Stops on an exact equality, so first and last must be reachable by the step; for example
        // 1..7 with step 2 ends on 7.
        if (value == this.last) {
            if (!this.remaining) {
                throw new NoSuchElementException();
            }

            this.remaining = false;
        } else {
            this.next += this.step;
        }

        return value;
    }
}
