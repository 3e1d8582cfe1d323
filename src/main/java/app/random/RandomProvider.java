/*
 * Kotlin random source whose getImpl hands back the calling thread's ThreadLocalRandom, so each
 * thread draws from its own generator instead of one shared java.util.Random.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

/**
 * Random source that uses a [ThreadLocalRandom] to generate values.
 */
public final class RandomProvider extends AbstractPlatformRandom {
    public RandomProvider() {
        super();
    }

    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;

    }
}
