package app.core;

/**
 * Cluster statistics read from "/_cluster/stats": status, documents, index size, heap and disk.
 */
public final class ClusterStats {

    /**
     * Cluster status: green, yellow or red, usable as a CSS colour.
     */
    public String status;
    /**
     * Number of documents.
     */
    public long docCount;
    /**
     * Number of deleted documents.
     */
    public long deletedCount;
    /**
     * Size of the index store in bytes.
     */
    public long storeSizeBytes;
    /**
     * Maximum JVM heap of all nodes in bytes.
     */
    public long heapMaxBytes;
    /**
     * Used JVM heap of all nodes in bytes.
     */
    public long heapUsedBytes;
    /**
     * Total disk space of all nodes in bytes.
     */
    public long fsTotalBytes;
    /**
     * Used disk space of all nodes in bytes.
     */
    public long fsUsedBytes;
}
