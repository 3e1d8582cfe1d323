package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import m3.g_2;

/**
 * Random source that uses a [ThreadLocalRandom] to generate values.
 */
public final class RandomProvider extends o3.a_2 {
    public RandomProvider() {
        super();
    }

    @Override
    public Random c() {
        // The instance belongs to the calling thread, so the returned Random should not be shared
        // across threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        g_2.d(current, "current()");
        return current;

    }
}
