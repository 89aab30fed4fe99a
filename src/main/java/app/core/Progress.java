package app.core;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Progress {

    /**
     * Requests keyed by document ID, in insertion order.
     */
    private final HashMap<String, Request> requests = new LinkedHashMap<>();
    private long processed = 0;
    private final long total;

    public Progress(long total) {
        this.total = total;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public long getProcessed() {
        return processed;
    }

    public long getTotal() {
        return total;
    }

    public void addRequest(Request value) {
        requests.put(value.getId(), value);
    }

    public HashMap<String, Request> getRequests() { return requests; }
}
