/*
 * Each factory numbers its threads from 1 through an atomic counter, so concurrent newThread calls
 * never get the same suffix. The builder carries only a name, which defaults to "pool".
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the task they run ("name-1", "name-2", ...).
 */
public class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Daemon threads never hold the process open by themselves.
        thread.setDaemon(true);
        return thread;
    }

    public static class NamedThreadFactoryBuilder {
        public String name = "pool";

        public NamedThreadFactory build() {
            return new NamedThreadFactory(name);
        }
    }
}
