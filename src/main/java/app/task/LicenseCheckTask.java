/*
 * Checks a license in the background. compute() posts the key and the program version as JSON to
 * the license service, and builds a License from the answer's text, accepting it when the answer's
 * accepted flag is true. The service address is read from the app.license.url system property when
 * set. I/O failures surface as a SearchException, and so does an HTTP status of 400 or more, which
 * fails the task.
 */
package app.task;

import app.client.SearchException;
import app.core.License;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Checks a license key with the license service. An empty key is an unlicensed copy.
 */
public abstract class LicenseCheckTask extends BackgroundTask<License> {
    private static final String LICENSE_URL = System.getProperty("app.license.url", "https://license.example/check");
    private final String key;
    private final String appVersion;

    protected LicenseCheckTask(String key, String appVersion) {
        this.key = key;
        this.appVersion = appVersion;
    }

    @Override
    public String getName() {
        return "License check";
    }

    @Override
    protected Task<License> createTask() {
        return new Task<License>() {
            protected License compute() throws SearchException {
                // Without a key no request is sent, and the License built here is left unaccepted.
                if (key.isEmpty()) {
                    return new License("Unlicensed copy");
                }
                JsonObject request = new JsonObject();
                request.addProperty(License.LICENSE_KEY, key);
                request.addProperty("version", appVersion);
                HttpPost post = new HttpPost(LICENSE_URL);
                post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
                // Both the client and the response are closed when the block ends, also when the
                // status check or the parsing throws.
                try (CloseableHttpClient client = HttpClients.createDefault();
                     CloseableHttpResponse response = client.execute(post)) {
                    if (response.getStatusLine().getStatusCode() >= 400) {
                        throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                    }
                    // The body is read as UTF-8 and must be a JSON object holding a string "text"
                    // and a boolean "accepted".
                    JsonObject answer = JsonParser.parseString(EntityUtils.toString(response.getEntity(), "UTF-8")).getAsJsonObject();
                    License license = new License(answer.get("text").getAsString());
                    if (answer.get("accepted").getAsBoolean()) {
                        license.accept();
                    }
                    return license;
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }
            }

            @Override
            protected License call() throws Exception {
                return compute();
            }
        };
    }
}
