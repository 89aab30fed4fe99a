/*
 * Background job that indexes a list of documents one request at a time and returns how many were
 * sent. createTask wraps the work in a JavaFX Task whose call method delegates to compute.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Request;

import java.util.ArrayList;

import javafx.concurrent.Task;

public abstract class DocumentCreationTask extends BackgroundTask<Integer> {
    private final ArrayList<Request> documents;

    protected DocumentCreationTask(ArrayList<Request> documents) {
        this.documents = documents;
    }

    @Override
    public String getName() {
        return "Creation of the documents";
    }

    @Override
    protected Task<Integer> createTask() {
        return new Task<Integer>() {
            protected Integer compute() throws SearchException {
                // A SearchException stops the loop, and documents indexed before it stay indexed.
                // The result is the list size, so an empty list gives 0.
                for (Request request : documents) {
                    ElasticClient.indexDocument(request);
                }
                return documents.size();
            }

            @Override
            protected Integer call() throws Exception {
                return compute();
            }
        };
    }
}
