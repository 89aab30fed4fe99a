/*
 * Supplies BulkIndexTask with documents from a dump file that holds one hit a line. open() reads
 * the first line, and if ElasticClient accepts it as a schema, it deletes the index and recreates
 * it from that schema before any document is sent. Between calls the line field holds the next
 * unread line, which lets next() look ahead, so open() must run before next().
 */
package app.task;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.HttpMethod;
import app.core.Index;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Restores a JSON dump into an index; a dump that holds a schema recreates the index with it.
 */
public abstract class RestoreTask extends BulkIndexTask {
    private final String path;
    private BufferedReader reader;
    private String line;

    protected RestoreTask(Cluster cluster, String indexName, String path) {
        super(cluster, indexName);
        this.path = path;
    }

    @Override
    public String getName() {
        return "Restore of the index '" + indexName + "'";
    }

    @Override
    protected AutoCloseable open() throws Exception {
        reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
        try {
            line = reader.readLine();
            if (null != line && ElasticClient.isValidSchema(line)) {
                Index index = new Index(cluster, indexName, JsonParser.parseString(line).getAsJsonObject());
                ElasticClient.request(HttpMethod.DELETE, index.getPath(), cluster);
                ElasticClient.createIndex(index);
                line = reader.readLine();
            }
        } catch (Exception e) {
            reader.close();
            throw e;
        }
        return reader;
    }

    @Override
    protected String next() throws Exception {
        // Blank lines, such as an empty last line, are skipped, and the end of the file ends the
        // import.
        while (null != line && line.isBlank()) {
            line = reader.readLine();
        }
        if (null == line) {
            return null;
        }
        JsonObject hit = JsonParser.parseString(line).getAsJsonObject();
        JsonObject action = new JsonObject();
        action.add("_id", hit.get("_id"));
        // Clusters before major version 8 also need the hit's type in the action. The hit's _id is
        // copied so that restored documents keep their ids.
        if (cluster.getMajorVersion() < 8) {
            action.add("_type", hit.get("_type"));
        }
        line = reader.readLine();
        return "{\"index\": " + action + "}\n" + hit.get("_source") + "\n";
    }
}
