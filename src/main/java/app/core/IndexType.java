package app.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Represents an index type with its mapping (properties) and index reference.
 * Provides URL builders for refresh, mapping, search, and scroll operations.
 */
public final class IndexType {

    private final Index index;
    /**
     * Type name.
     */
    private final String name;
    /**
     * Mapping JSON.
     */
    private final JsonObject mapping;
    /**
     * Mapping properties, parsed from mapping JSON.
     */
    private final ArrayList<Column> properties = new ArrayList<>();

    /**
     * Shared by all instances; pretty-prints and leaves HTML characters unescaped.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Creates an unnamed type with a default mapping.
     *
     * @param index the parent index
     */
    public IndexType(Index index) {
        this.index = index;
        this.name = null;
        // The default mapping depends on the cluster version, which must be set before this runs.
        this.mapping = createDefaultMapping(index.getCluster().getMajorVersion());
        // Must follow the mapping assignment, because it reads the mapping.
        parseProperties();
    }

    /**
     * Creates a named type with a default mapping.
     *
     * @param index the parent index
     * @param name  the type name
     */
    public IndexType(Index index, String name) {
        this.index = index;
        this.name = name;
        this.mapping = createDefaultMapping(index.getCluster().getMajorVersion());
        parseProperties();
    }

    /**
     * Creates a type with mapping JSON and parses properties.
     *
     * @param index   the parent index
     * @param name    the type name
     * @param mapping the full mapping JSON (with "properties" key)
     */
    public IndexType(Index index, String name, JsonObject mapping) {
        this.index = index;
        this.name = name;
        // The mapping is kept as given. Properties are parsed only once, here, so later changes to
        // the mapping are not reflected in getProperties.
        this.mapping = mapping;
        parseProperties();
    }

    /**
     * Returns the mapping as a formatted JSON string.
     *
     * @return the mapping JSON
     */
    public String getMappingJson() {
        return gson.toJson(mapping);
    }

    /**
     * Returns the mapping as compact JSON text.
     *
     * @return the mapping text
     */
    public String getMappingText() {
        return mapping.toString();
    }

    /**
     * Returns the parent index.
     *
     * @return the index
     */
    public Index getIndex() {
        return index;
    }

    /**
     * Returns the type name.
     *
     * @return the type name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the parsed mapping properties.
     *
     * @return the list of properties
     */
    public ArrayList<Column> getProperties() {
        return properties;
    }

    /**
     * Returns the names of all mapping properties.
     *
     * @return list of property names
     */
    public ArrayList<String> getPropertyNames() {
        return properties.stream().map(Column::getName).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Builds the refresh path: "/{index}/_refresh".
     *
     * @return the refresh path
     */
    public String refreshPath() {
        // The index is concatenated through its toString(), which yields the index name.
        return "/" + index + "/_refresh";
    }

    /**
     * Builds the mapping path. Version 7 and later omit the type segment.
     *
     * @return the mapping path
     */
    public String mappingPath() {
        // From version 7 the type segment is dropped, giving "/logs/_mapping" instead of
        // "/logs/doc/_mapping".
        return index.getCluster().getMajorVersion() >= 7 ? "/" + index + "/_mapping" : "/" + index + "/" + name + "/_mapping";
    }

    /**
     * Builds the mapping URL. Version 7 and later omit the type segment.
     *
     * @return the mapping URL
     */
    public String mappingUrl() {
        // Same result as mappingPath().
        return index.getCluster().getMajorVersion() >= 7 ? "/" + index + "/_mapping" : "/" + index + "/" + name + "/_mapping";
    }

    private String searchPath() {
        // Search drops the type only from version 8, one version later than the mapping path does.
        return index.getCluster().getMajorVersion() >= 8 ? "/" + index + "/_search" : "/" + index + "/" + name + "/_search";
    }

    /**
     * Builds the scroll search path with timeout and batch size.
     *
     * @return the scroll search path
     */
    private String scrollPath() {
        int timeout = index.getCluster().getTimeout();
        int batchSize = index.getCluster().getBatchSize();
        // The keep-alive is four times the cluster timeout, so timeout 5 gives scroll=20s; the
        // type segment is dropped from version 8.
        return index.getCluster().getMajorVersion() >= 8 ? "/" + index + "/_search/?scroll=" + timeout * 4 + "s&size=" + batchSize
                : "/" + index + "/" + name + "/_search/?scroll=" + timeout * 4 + "s&size=" + batchSize;
    }

    /**
     * Builds the scroll search path with a query parameter.
     * The query is UTF-8 encoded and appended as "q" parameter.
     *
     * @param query the query string
     *
     * @return the scroll search path with query
     */
    public String scrollPathWithQuery(String query) {
        String path = scrollPath();
        // A null query adds no q parameter, and an empty query encodes to "" and is skipped too.
        if (null != query) {
            String encodedQuery;
            try {
                // UTF-8 is always supported, so the catch is not reached in practice. Example:
                // "user:bob smith" becomes "user%3Abob+smith".
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                encodedQuery = null;
            }
            if (null != encodedQuery && !encodedQuery.isEmpty()) {
                path += "&q=" + encodedQuery;
            }
        }
        return path;
    }

    /**
     * Builds a scroll path that filters _source to specific fields.
     *
     * @param query  the query string
     * @param fields the fields to include in _source
     *
     * @return the scroll search path with query and fields
     */
    public String buildSourcePath(String query, ArrayList<String> fields) {
        // Fields are joined with commas: ["a","b"] gives "&_source=a,b", and an empty list gives
        // "&_source=".
        return scrollPathWithQuery(query) + "&_source=" + String.join(",", fields);
    }

    /**
     * Builds a search path with URL parameters for from/size, sort, and query.
     *
     * @param query   the query string
     * @param from    the starting offset
     * @param size    the page size
     * @param column  the sort column name, null for no sort
     * @param sortDir the sort direction, null for no sort
     *
     * @return the complete search path
     */
    public String buildSearchPath(String query, long from, long size, String column, String sortDir) {
        // Example: from 50, size 25, column "age" and "ascending" give
        // "/logs/doc/_search?size=25&from=50&sort=age:asc" before version 8.
        String url = searchPath() + "?size=" + size + "&from=" + from;
        // Sorting needs both column and direction. Anything other than ASCENDING, in any case,
        // sorts descending.
        if (null != column && null != sortDir) {
            url += "&sort=" + column + ":" + (sortDir.equalsIgnoreCase("ASCENDING") ? "asc" : "desc");
        }
        if (null != query) {
            String encodedQuery;
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                encodedQuery = null;
            }
            if (null != encodedQuery && !encodedQuery.isEmpty()) {
                url += "&q=" + encodedQuery;
            }
        }
        return url;
    }

    /**
     * Builds the scroll continuation path.
     *
     * @param scrollId the scroll ID from a previous search response
     *
     * @return the scroll continuation path
     */
    public String scrollContinuePath(String scrollId) {
        return "/_search/scroll?&scroll=5s&scroll_id=" + scrollId;
    }

    /**
     * Returns the type name.
     *
     * @return type name
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    private JsonObject createDefaultMapping(int majorVersion) {
        // With dynamic strict, the server rejects documents that have unmapped fields. From
        // version 6 the placeholder field is keyword; before that it is string.
        return majorVersion >= 6 ? JsonParser.parseString("{\"dynamic\": \"strict\", \"properties\": {\"field\": {\"type\": \"keyword\"}}}").getAsJsonObject()
                : JsonParser.parseString("{\"dynamic\": \"strict\", \"properties\": {\"field\": {\"type\": \"string\"}}}").getAsJsonObject();
    }

    private void parseProperties() {
        if (mapping.has("properties")) {
            mapping.get("properties").getAsJsonObject().entrySet().forEach(property -> {
                String key = property.getKey();
                String type = "object";
                // A property without a type, such as an object with sub-properties, is listed as
                // "object". Only top-level properties are read, and each value must be a JSON
                // object.
                if (property.getValue().getAsJsonObject().has("type")) {
                    type = property.getValue().getAsJsonObject().get("type").getAsString();
                }
                properties.add(new Column(key, type));
            });
            // Sorted case-insensitively once all properties are added.
            properties.sort((property1, property2) -> property1.getName().compareToIgnoreCase(property2.getName()));
        }
    }
}
