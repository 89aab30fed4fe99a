/*
 * Builds an HTTP DELETE request on the entity-enclosing base class, so a body can be attached to
 * it.
 */
package app.client;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

final class DeleteRequest extends HttpEntityEnclosingRequestBase {
    private static final String methodName = "DELETE";

    public DeleteRequest(String url) {
        super();
        // URI.create throws IllegalArgumentException for a malformed URL string.
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return methodName;
    }
}
