package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.IndexType;
import app.core.Progress;

import javafx.concurrent.Task;

public abstract class DocumentLoadTask extends BackgroundTask<Progress> {
    private final IndexType connection;
    private final String query;
    private final long offset;
    private final long limit;
    private final String sortField;
    private final String sortOrder;

    protected DocumentLoadTask(IndexType connection, String query, long offset, long limit, String sortField,
                               String sortOrder) {
        this.connection = connection;
        this.query = query;
        this.offset = offset;
        this.limit = limit;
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
                return ElasticClient.searchDocuments(connection, query, offset, limit, sortField, sortOrder);
            }

            @Override
            protected Progress call() throws Exception {
                return compute();
            }
        };
    }
}
