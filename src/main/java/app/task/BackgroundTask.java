package app.task;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Service;

/**
 * Work that runs in the background; TaskRunner keeps it by its id while it runs.
 */
public abstract class BackgroundTask<T> extends Service<T> {
    private static final AtomicInteger lastId = new AtomicInteger();
    /**
     * Assigned at construction. Ids start at 1 and never repeat within one run.
     */
    private final Integer id = lastId.incrementAndGet();

    public abstract String getName();

    public Integer getId() {
        return id;
    }
}
