/*
 * Fetches cluster information for one Cluster in the background. The task's call() delegates to
 * compute(), which returns what ElasticClient.fetchClusterInfo gives back. A SearchException
 * thrown there fails the task.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;

import javafx.concurrent.Task;

public abstract class ConnectTask extends BackgroundTask<Cluster> {
    private final Cluster cluster;

    protected ConnectTask(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public String getName() {
        return "Connection to '" + cluster.getName() + "'";
    }

    @Override
    protected Task<Cluster> createTask() {
        return new Task<Cluster>() {
            protected Cluster compute() throws SearchException {
                return ElasticClient.fetchClusterInfo(cluster);
            }

            @Override
            protected Cluster call() throws Exception {
                return compute();
            }
        };
    }
}
