/*
 * Copies every document of a source index into a named index on a target cluster, which may differ
 * from the source cluster. The target can first be deleted and recreated from the source settings.
 * Source documents are then read page by page through a scroll, and each page is written to the
 * target as one bulk index request. Each cluster has its own HTTP client, and the result is the
 * number of documents sent.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;
import app.core.HttpMethod;
import app.core.Index;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class IndexCopyTask extends BackgroundTask<Long> {
    private final Index sourceIndex;
    private final Cluster targetCluster;
    private final String targetIndexName;
    /**
     * When true, the target index is dropped and created again before the copy; when false, the
     * target is not touched beforehand.
     */
    private final boolean recreateTarget;

    protected IndexCopyTask(Index sourceIndex, Cluster targetCluster, String targetIndexName, boolean recreateTarget) {
        this.sourceIndex = sourceIndex;
        this.targetCluster = targetCluster;
        this.targetIndexName = targetIndexName;
        this.recreateTarget = recreateTarget;
    }

    @Override
    public String getName() {
        return "Copy of the index '" + sourceIndex.getName() + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                long total = 0;
                JsonObject response;
                String responseText;
                if (recreateTarget) {
                    // The delete comes first so the following PUT can create the index fresh with
                    // the source settings text.
                    ElasticClient.request(HttpMethod.DELETE, targetCluster.indexPath(targetIndexName), targetCluster);
                    responseText = ElasticClient.executeRequest(HttpMethod.PUT, targetCluster.typeUrl(targetIndexName),
                            sourceIndex.getSettingsText(), targetCluster);
                    // The create reply is checked only for an errors flag in its text; a match
                    // aborts the copy before any document is read.
                    if (responseText.contains("\"errors\":true")) {
                        throw new SearchException("An error occurred, see details", responseText);
                    }
                }

                // Null until the first page arrives; it selects between the opening scroll path
                // and a continuation that uses the latest id.
                String scrollId = null;
                // Reads go through the source client and bulk writes through the target client;
                // both clients are closed when the loop ends, including on an exception.
                try (CloseableHttpClient client = ElasticClient.createHttpClient(sourceIndex.getCluster());
                     CloseableHttpClient clientTarget = ElasticClient.createHttpClient(targetCluster)) {
                    while (true) {
                        // Cancellation is checked only between pages; documents already written
                        // stay in the target.
                        if (isCancelled()) {
                            break;
                        }
                        HttpGet getRequest = new HttpGet(null != scrollId ?
                                sourceIndex.getCluster().getHost() + sourceIndex.buildScrollPath(scrollId) :
                                sourceIndex.getCluster().getHost() + sourceIndex.scrollPath());
                        getRequest.addHeader("Content-Type", "application/json");

                        CloseableHttpResponse httpResponse = client.execute(getRequest);
                        if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " +
                                    httpResponse.getStatusLine().getReasonPhrase());
                        }

                        response = JsonParser.parseString(EntityUtils.toString(
                                httpResponse.getEntity(), "UTF-8")).getAsJsonObject();
                        scrollId = response.get("_scroll_id").getAsString();

                        // An empty hits array marks the end of the scroll.
                        if (response.get("hits").getAsJsonObject().get("hits").getAsJsonArray().size() == 0) {
                            break;
                        }

                        StringBuilder requestBody = new StringBuilder();
                        for (JsonElement jsonElement : response.get("hits").getAsJsonObject().get("hits").getAsJsonArray()) {
                            // If either cluster reports major version 8 or later, the action line
                            // leaves out _type. The _id keeps its JSON quotes, for example
                            // {"index": {"_id": "42"}}.
                            if (sourceIndex.getCluster().getMajorVersion() >= 8 || targetCluster.getMajorVersion() >= 8) {
                                requestBody.append("{\"index\": {\"_id\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_id").toString());
                                requestBody.append("}}");
                                requestBody.append("\n");
                            }
                            else {
                                requestBody.append("{\"index\": {\"_type\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_type").toString());
                                requestBody.append(", \"_id\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_id").toString());
                                requestBody.append("}}");
                                requestBody.append("\n");
                            }
                            // Each action line is followed by the document's _source as one
                            // compact JSON line, so a page of n hits gives 2n lines.
                            requestBody.append(jsonElement.getAsJsonObject().get("_source").getAsJsonObject().toString());
                            requestBody.append("\n");
                            // Counts documents queued for writing, not documents the target has
                            // confirmed.
                            total = total + 1;
                        }
                        HttpPut bulkPutRequest = new HttpPut(targetCluster.getHost() +
                                targetCluster.bulkPath(targetIndexName));
                        bulkPutRequest.addHeader("Content-Type", "application/json");
                        bulkPutRequest.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));

                        // A target status of 400 or more aborts the copy; the IOException becomes
                        // a SearchException in the catch below.
                        httpResponse = clientTarget.execute(bulkPutRequest);
                        if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " +
                                    httpResponse.getStatusLine().getReasonPhrase());
                        }

                        responseText = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        // A bulk reply can list per-item failures even with a success status, so
                        // its text is searched for the errors flag and the full reply is passed on
                        // as details.
                        if (responseText.contains("\"errors\":true")) {
                            throw new SearchException("An error occurred, see details", responseText);
                        }
                    }
                } catch (IOException e) {
                    // Only the message is kept; the original exception is not attached as the
                    // cause.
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
