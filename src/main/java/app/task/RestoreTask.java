package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;
import app.core.HttpMethod;
import app.core.Index;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.concurrent.Task;

/**
 * Restores a JSON dump into an index; a dump that holds a schema recreates the index with it.
 */
public abstract class RestoreTask extends BackgroundTask<Long> {
    private final Cluster cluster;
    private final String indexName;
    private final String path;

    protected RestoreTask(Cluster cluster, String indexName, String path) {
        this.cluster = cluster;
        this.indexName = indexName;
        this.path = path;
    }

    @Override
    public String getName() {
        return "Restore of the index '" + indexName + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                long total = 0;
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
                    String line = reader.readLine();
                    if (null != line && ElasticClient.isValidSchema(line)) {
                        Index index = new Index(cluster, indexName, JsonParser.parseString(line).getAsJsonObject());
                        ElasticClient.request(HttpMethod.DELETE, index.getPath(), cluster);
                        ElasticClient.createIndex(index);
                        line = reader.readLine();
                    }
                    for (; null != line && !isCancelled(); line = reader.readLine()) {
                        if (line.isBlank()) {
                            continue;
                        }
                        JsonObject hit = JsonParser.parseString(line).getAsJsonObject();
                        JsonObject action = new JsonObject();
                        action.add("_id", hit.get("_id"));
                        if (cluster.getMajorVersion() < 8) {
                            action.add("_type", hit.get("_type"));
                        }
                        body.append("{\"index\": ").append(action).append("}\n").append(hit.get("_source")).append('\n');
                        total = total + 1;
                        if (total % cluster.getBatchSize() == 0) {
                            ElasticClient.bulkIndex(cluster, indexName, body.toString());
                            body.setLength(0);
                        }
                    }
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }
                if (body.length() > 0) {
                    ElasticClient.bulkIndex(cluster, indexName, body.toString());
                }
                ElasticClient.request(HttpMethod.POST, cluster.indexPath(indexName) + "/_refresh", cluster);
                return total;
            }

            @Override
            protected Long call() throws Exception {
                return compute();
            }
        };
    }
}
