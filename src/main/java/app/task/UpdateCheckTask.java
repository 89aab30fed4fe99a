/*
 * Builds a JavaFX task that asks the update service for the newest version with one HTTP GET and
 * returns the response body, trimmed, as the version text. The address comes from the system
 * property app.update.url, with a built-in default when it is unset. A status of 400 or higher
 * becomes an IOException. Every IOException, from the status check or from the network, leaves as
 * a SearchException, so callers handle a single exception type.
 */
package app.task;

import app.client.SearchException;

import java.io.IOException;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Asks the update service for the newest version of the program.
 */
public abstract class UpdateCheckTask extends BackgroundTask<String> {
    /**
     * Read once, when the class loads, so setting the property after that has no effect on the
     * address used.
     */
    private static final String UPDATE_URL = System.getProperty("app.update.url", "https://update.example/version");

    @Override
    public String getName() {
        return "Update check";
    }

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            protected String compute() throws SearchException {
                // The response is closed before the client, on return and on throw alike.
                try (CloseableHttpClient client = HttpClients.createDefault();
                     CloseableHttpResponse response = client.execute(new HttpGet(UPDATE_URL))) {
                    // Any code from 400 up, such as 404 or 503, is a failure; lower codes fall
                    // through and their body is returned.
                    if (response.getStatusLine().getStatusCode() >= 400) {
                        throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }
            }

            @Override
            protected String call() throws Exception {
                return compute();
            }
        };
    }
}
