package app.core;

/**
 * HTTP methods supported for REST API requests.
 */
public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD;

    public static HttpMethod[] all() {
        // Returns a fresh copy, so callers cannot change each other's arrays.
        return values().clone();
    }
}
