/*
 * Background job that removes a given list of documents from one index type through
 * ElasticClient.bulkDelete and returns the count it reports. createTask wraps the call in a JavaFX
 * Task whose call method delegates to compute.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.IndexType;
import app.core.Request;

import java.util.ArrayList;

import javafx.concurrent.Task;

public abstract class DocumentDeleteTask extends BackgroundTask<Long> {
    private final IndexType type;
    private final ArrayList<Request> documents;

    protected DocumentDeleteTask(IndexType type, ArrayList<Request> documents) {
        this.type = type;
        this.documents = documents;
    }

    @Override
    public String getName() {
        return "Removing of the documents";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                // Exceptions from bulkDelete propagate out of call and fail the task.
                return ElasticClient.bulkDelete(type, documents);
            }

            @Override
            protected Long call() throws Exception {
                return compute();
            }
        };
    }
}
