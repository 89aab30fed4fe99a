package app.task;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.HttpMethod;

import javafx.concurrent.Task;

/**
 * Indexes the documents that a subclass reads from its source, in bulk batches of the cluster's batch size,
 * then refreshes the index.
 */
abstract class BulkIndexTask extends BackgroundTask<Long> {
    final Cluster cluster;
    final String indexName;

    BulkIndexTask(Cluster cluster, String indexName) {
        this.cluster = cluster;
        this.indexName = indexName;
    }

    /**
     * Opens the source of the documents.
     *
     * @return what closes the source
     */
    protected abstract AutoCloseable open() throws Exception;

    /**
     * Reads the next document.
     *
     * @return its bulk action line and its document line, or null after the last document
     */
    protected abstract String next() throws Exception;

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            @Override
            protected Long call() throws Exception {
                long total = 0;
                StringBuilder body = new StringBuilder();
                try (AutoCloseable source = open()) {
                    // Cancellation stops reading before the next document, and documents already
                    // read are still sent below.
                    for (String document = next(); null != document && !isCancelled(); document = next()) {
                        body.append(document);
                        total = total + 1;
                        // Sends a batch every batch-size documents. With 500, a batch goes after
                        // documents 500, 1000 and so on, and the rest after the loop.
                        if (total % cluster.getBatchSize() == 0) {
                            ElasticClient.bulkIndex(cluster, indexName, body.toString());
                            body.setLength(0);
                        }
                    }
                }
                // Runs after the source is closed. An empty source sends no bulk request but still
                // refreshes, which makes new documents visible to searches.
                if (body.length() > 0) {
                    ElasticClient.bulkIndex(cluster, indexName, body.toString());
                }
                ElasticClient.request(HttpMethod.POST, cluster.indexPath(indexName) + "/_refresh", cluster);
                return total;
            }
        };
    }
}
