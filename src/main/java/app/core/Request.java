package app.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Represents a search server API request with index type, document ID, and JSON body.
 */
public final class Request {

    private final IndexType type;
    /**
     * Document ID, may be null.
     */
    private final String id;
    private final JsonObject body;

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Creates a request with an ID and body.
     *
     * @param type the target index type
     * @param id   the document ID
     * @param body the JSON body
     */
    public Request(IndexType type, String id, JsonObject body) {
        this.type = type;
        // The ID may be null, and Progress uses it as the map key.
        this.id = id;
        this.body = body;
    }

    /**
     * Creates a request without an ID but with an empty body.
     *
     * @param type the target index type
     */
    public Request(IndexType type) {
        this.type = type;
        // No ID and an empty body, so path builders that append the ID end in "/null".
        this.id = null;
        this.body = new JsonObject();
    }

    /**
     * Returns the target index type.
     *
     * @return the index type
     */
    public IndexType getType() {
        return type;
    }

    /**
     * Returns the document ID.
     *
     * @return the document ID, or null if not set
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the JSON body.
     *
     * @return the request body
     */
    public JsonObject getBody() {
        return body;
    }

    /**
     * Serializes the body to a formatted JSON string.
     *
     * @return the JSON representation of the body
     */
    public String bodyJson() {
        // Pretty-printed, with HTML characters left as they are.
        return gson.toJson(body);
    }

    /**
     * Builds the document path: "/{index}/{type}/{id}".
     *
     * @return the document path
     */
    public String documentPath() {
        // Always includes the type segment, whatever the cluster version. Example: index "logs",
        // type "doc" and id "42" give "/logs/doc/42".
        return "/" + type.getIndex().getName() + "/" + type.getName() + "/" + id;
    }

    /**
     * Builds the type path: "/{index}/{type}".
     *
     * @return the type path
     */
    public String typePath() {
        // Example: "/logs/doc". The same version rule applies as for documentPath.
        return "/" + type.getIndex().getName() + "/" + type.getName();
    }

    /**
     * Builds the resource path: "/{index}/{type}/{id}".
     * Same as documentPath().
     *
     * @return the resource path
     */
    public String resourcePath() {
        // Builds the same string as documentPath().
        return "/" + type.getIndex().getName() + "/" + type.getName() + "/" + id;
    }
}
