/*
 * Deletes every document that matches a query by paging through scroll results and sending one
 * bulk delete request per page. The first request opens the scroll with the query. Later requests
 * continue it with the scroll id from the previous page. The loop ends on an empty page or on
 * cancellation. The index is then refreshed and the number of delete actions sent is returned.
 */
package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.HttpMethod;
import app.core.IndexType;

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

public abstract class DocumentDeleteByQueryTask extends BackgroundTask<Long> {
    private final IndexType type;
    private final String query;

    protected DocumentDeleteByQueryTask(IndexType type, String query) {
        this.type = type;
        this.query = query;
    }

    @Override
    public String getName() {
        return "Removing of the documents";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                long total = 0;
                // Null until the first page arrives; it selects between the opening scroll request
                // and a continuation.
                String scrollId = null;
                JsonObject response;
                String responseText;

                try (CloseableHttpClient client = ElasticClient.createHttpClient(
                        type.getIndex().getCluster())) {
                    while (true) {
                        // Cancellation is checked only between pages, so a page already being
                        // processed is finished first.
                        if (isCancelled()) {
                            break;
                        }

                        HttpGet getRequest = new HttpGet(null != scrollId ?
                                type.getIndex().getCluster().getHost() + type.scrollContinuePath(scrollId) :
                                type.getIndex().getCluster().getHost() + type.scrollPathWithQuery(query));
                        getRequest.addHeader("Content-Type", "application/json");

                        CloseableHttpResponse httpResponse = client.execute(getRequest);
                        // A status of 400 or more aborts the whole run; the catch block at the end
                        // turns the IOException into a SearchException.
                        if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " +
                                    httpResponse.getStatusLine().getReasonPhrase());
                        }

                        response = JsonParser.parseString(EntityUtils.toString(
                                httpResponse.getEntity(), "UTF-8")).getAsJsonObject();
                        // The id is read from each response, so every continuation uses the id
                        // from the most recent page.
                        scrollId = response.get("_scroll_id").getAsString();

                        // An empty hits array means the scroll is exhausted.
                        if (response.get("hits").getAsJsonObject().get("hits").getAsJsonArray().size() == 0) {
                            break;
                        }

                        StringBuilder requestBody = new StringBuilder();
                        for (JsonElement jsonElement : response.get("hits").getAsJsonObject().get("hits").getAsJsonArray()) {
                            // Clusters at major version 8 or later get action lines without _type.
                            // For an _id of abc the line is {"delete": {"_id": "abc"}}, because
                            // toString on the JSON element keeps its quotes.
                            if (type.getIndex().getCluster().getMajorVersion() >= 8) {
                                requestBody.append("{\"delete\": {\"_id\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_id").toString());
                                requestBody.append("}}");
                                requestBody.append("\n");
                            }
                            else {
                                requestBody.append("{\"delete\": {\"_type\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_type").toString());
                                requestBody.append(", \"_id\": ");
                                requestBody.append(jsonElement.getAsJsonObject().get("_id").toString());
                                requestBody.append("}}");
                                requestBody.append("\n");
                            }
                            // Counts actions queued for the bulk request, not deletions the server
                            // has confirmed.
                            total = total + 1;
                        }
                        // The bulk body is newline-delimited JSON with one delete action per line,
                        // and each line ends with a newline, including the last.
                        HttpPut bulkPutRequest = new HttpPut(type.getIndex().getCluster().getHost() +
                                type.getIndex().getCluster().bulkPath(type.getIndex().getName()));
                        bulkPutRequest.addHeader("Content-Type", "application/json");
                        bulkPutRequest.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));

                        httpResponse = client.execute(bulkPutRequest);
                        if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " +
                                    httpResponse.getStatusLine().getReasonPhrase());
                        }

                        responseText = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        // A bulk reply below 400 can still list per-item failures, so its text is
                        // searched for the errors flag and the full reply is passed on as details.
                        if (responseText.contains("\"errors\":true")) {
                            throw new SearchException("An error occurred, see details", responseText);
                        }
                    }
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }

                // The refresh runs after a normal end or a cancellation; an exception skips it.
                ElasticClient.request(HttpMethod.POST, type.refreshPath(),
                        type.getIndex().getCluster());
                return total;
            }

            @Override
            protected Long call() throws Exception {
                return compute();
            }
        };
    }
}
