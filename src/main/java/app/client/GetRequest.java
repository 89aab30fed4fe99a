/*
 * Builds an HTTP GET request on the entity-enclosing base class, so a JSON body can be attached.
 */
package app.client;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

final class GetRequest extends HttpEntityEnclosingRequestBase {
    private static final String methodName = "GET";

    public GetRequest(String url) {
        super();
        // URI.create throws IllegalArgumentException for a malformed URL string.
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return methodName;
    }
}
