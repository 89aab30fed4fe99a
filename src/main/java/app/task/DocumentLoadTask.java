/*
 * Background job that fetches one page of documents of an index type for a query, sorted by the
 * given field and order, and returns the Progress value produced by ElasticClient.searchDocuments.
 * All parameters are fixed at construction, so a different page or sort needs a new task.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.IndexType;
import app.core.Progress;

import javafx.concurrent.Task;

public abstract class DocumentLoadTask extends BackgroundTask<Progress> {
    private final IndexType type;
    private final String query;
    /**
     * Page number and page size are passed through unchanged; searchDocuments defines their base
     * and range.
     */
    private final long page;
    private final long pageSize;
    private final String sortField;
    private final String sortOrder;

    protected DocumentLoadTask(IndexType type, String query, long page, long pageSize, String sortField,
                               String sortOrder) {
        this.type = type;
        this.query = query;
        this.page = page;
        this.pageSize = pageSize;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public String getName() {
        return "Loading of the documents";
    }

    @Override
    protected Task<Progress> createTask() {
        return new Task<Progress>() {
            protected Progress compute() throws SearchException {
                return ElasticClient.searchDocuments(type, query, page, pageSize, sortField, sortOrder);
            }

            @Override
            protected Progress call() throws Exception {
                return compute();
            }
        };
    }
}
