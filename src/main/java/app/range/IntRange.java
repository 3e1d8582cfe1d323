package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

/**
 * A range of values of type `Int`.
 */
public final class IntRange extends IntProgression {


    //companion object of the class and the empty range, with first element 1 and last element 0
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * With first greater than last, this range is empty.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    /**
     * Checks if the range contains the specified [value].
     * @param value value to be checked for inclusion
     * */
    public boolean contains(int value) {
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Every empty range equals every other one, whatever its bounds.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                return this.getFirst() == ((IntRange) other).getFirst() && this.getLast() == ((IntRange) other).getLast();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // All empty ranges share hash -1, which matches equals; for example 2..5 hashes to 2*31+5
        // = 67.
        return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        // Empty ranges print their raw bounds too, for example "1..0".
        return this.getFirst() + ".." + this.getLast();
    }

    /**
     * Static companion object for the range
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
