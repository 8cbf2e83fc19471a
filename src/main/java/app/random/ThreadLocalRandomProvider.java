/*
 * Supplies Kotlin's Random backed by the calling thread's ThreadLocalRandom, looked up on each
 * getImpl call.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

public final class ThreadLocalRandomProvider extends kotlin.random.AbstractPlatformRandom {

    @NotNull
    @Override
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }

}
