/*
 * Tracks a paged request run: a fixed page size, a settable total hit count (0 until set) and
 * requests keyed by document ID.
 */
package app.core;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Progress {

    /**
     * Requests keyed by document ID, in insertion order.
     */
    private final HashMap<String, Request> requests = new LinkedHashMap<>();
    private long totalHits = 0;
    private final long pageSize;

    public Progress(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public long getPageSize() {
        return pageSize;
    }

    /**
     * A repeated ID replaces the stored request but keeps its first insertion position, since a
     * LinkedHashMap keeps that order on re-insertion.
     */
    public void addRequest(Request value) {
        requests.put(value.getId(), value);
    }

    public HashMap<String, Request> getRequests() { return requests; }
}
