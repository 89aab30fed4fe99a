/*
 * Background job that builds a new index from an existing one under a target name with the given
 * settings text, using ElasticClient.rebuildIndex, and returns the resulting Index. The label from
 * getName includes the source index name.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Index;

import javafx.concurrent.Task;

public abstract class IndexCloneTask extends BackgroundTask<Index> {
    private final Index sourceIndex;
    private final String targetName;
    private final String settings;

    protected IndexCloneTask(Index sourceIndex, String targetName, String settings) {
        this.sourceIndex = sourceIndex;
        this.targetName = targetName;
        this.settings = settings;
    }

    @Override
    public String getName() {
        return "Cloning of the index '" + sourceIndex.getName() + "'";
    }

    @Override
    protected Task<Index> createTask() {
        return new Task<Index>() {
            protected Index compute() throws SearchException {
                // Any SearchException from rebuildIndex fails the task.
                return ElasticClient.rebuildIndex(sourceIndex, targetName, settings);
            }

            @Override
            protected Index call() throws Exception {
                return compute();
            }
        };
    }
}
