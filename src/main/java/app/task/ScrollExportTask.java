/*
 * Pages through a scroll search and writes every hit to a file, leaving the format to writeHead
 * and writeHit and the stream to open(). compute() requests searchPath first, then follows each
 * response's _scroll_id through the path the index builds for it. It stops when a page comes back
 * empty or the task is cancelled. The writer is closed when the loop ends, so a cancelled export
 * keeps the hits written so far, and the count returned is the number of hits written.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.HttpMethod;
import app.core.Index;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Task;

/**
 * Writes the documents of a scroll search to a file, batch by batch.
 */
abstract class ScrollExportTask extends BackgroundTask<Long> {
    private final Index index;
    private final String searchPath;
    private final String filePath;

    ScrollExportTask(Index index, String searchPath, String filePath) {
        this.index = index;
        this.searchPath = searchPath;
        this.filePath = filePath;
    }

    /**
     * Opens the file.
     *
     * @param path the file path
     *
     * @return the stream to write to
     */
    protected OutputStream open(String path) throws IOException {
        return new FileOutputStream(path);
    }

    /**
     * Writes what comes before the documents: nothing by default.
     *
     * @param writer the file writer
     */
    protected void writeHead(Writer writer) throws IOException {
    }

    /**
     * Writes one document found.
     *
     * @param writer the file writer
     * @param hit    the search hit with "_id" and "_source"
     */
    protected abstract void writeHit(Writer writer, JsonObject hit) throws IOException;

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                long total = 0;
                String path = searchPath;
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(open(filePath), StandardCharsets.UTF_8))) {
                    writeHead(writer);
                    while (!isCancelled()) {
                        String responseText = ElasticClient.request(HttpMethod.GET, path, index.getCluster());
                        JsonObject response = JsonParser.parseString(responseText).getAsJsonObject();
                        // A response without hits is treated as an error, and its full text
                        // becomes the exception's details, which Dialogs.showError shows in the
                        // expandable area.
                        if (!response.has("hits")) {
                            throw new SearchException("An error occurred, see details", responseText);
                        }
                        // An empty page ends the loop. If pages hold 1000 hits, 2500 hits come as
                        // pages of 1000, 1000 and 500, then a fourth request returns nothing and
                        // stops.
                        if (response.get("hits").getAsJsonObject().get("hits").getAsJsonArray().size() == 0) {
                            break;
                        }
                        for (JsonElement hit : response.get("hits").getAsJsonObject().get("hits").getAsJsonArray()) {
                            writeHit(writer, hit.getAsJsonObject());
                            total = total + 1;
                        }
                        path = index.buildScrollPath(response.get("_scroll_id").getAsString());
                    }
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }
                return total;
            }

            @Override
            protected Long call() throws Exception {
                return compute();
            }
        };
    }
}
