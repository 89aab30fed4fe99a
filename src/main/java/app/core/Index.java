package app.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents an index with its settings, aliases, types, and cluster connection.
 * Provides REST API path builders for settings, open/close, refresh, and scroll operations.
 */
public final class Index {

    private final Cluster cluster;
    /**
     * Index name.
     */
    private final String name;
    /**
     * Index settings JSON.
     */
    private final JsonObject settings;
    /**
     * Number of replica shards.
     */
    private final int replicas;

    /**
     * Index aliases.
     */
    private final ArrayList<Alias> aliases = new ArrayList<>();
    /**
     * Index types.
     */
    private final ArrayList<IndexType> types = new ArrayList<>();

    /**
     * One Gson instance is shared by all indices. It pretty-prints and skips HTML escaping, so
     * characters like < and = stay literal in the shown JSON.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Creates an index from a cluster metadata JSON response.
     *
     * @param cluster the parent cluster
     * @param name    the index name
     * @param settings the full index response JSON (with "settings" key)
     */
    public Index(Cluster cluster, String name, JsonObject settings) {
        this.cluster = cluster;
        this.name = name;
        // Reads settings.index.number_of_replicas and defaults to 0 when either level is missing.
        // The "settings" key itself must exist. getAsInt also accepts a numeric string such as
        // "1".
        replicas = settings.get("settings").getAsJsonObject().has("index")
                && settings.get("settings").getAsJsonObject().get("index").getAsJsonObject().has("number_of_replicas")
                ? settings.get("settings").getAsJsonObject().get("index").getAsJsonObject().get("number_of_replicas").getAsInt() : 0;
        this.settings = settings;
    }

    /**
     * Creates an index with default settings.
     *
     * @param cluster the parent cluster
     * @param name    the index name
     */
    public Index(Cluster cluster, String name) {
        this.cluster = cluster;
        this.name = name;
        this.replicas = 0;
        this.settings = createDefaultSettings();
    }

    /**
     * Creates an unnamed index with default settings.
     *
     * @param cluster the parent cluster
     */
    public Index(Cluster cluster) {
        this.cluster = cluster;
        // Unnamed: the paths below contain "null", and the index cannot be added to a Cluster,
        // whose sort calls getName().
        this.name = null;
        this.replicas = 0;
        this.settings = createDefaultSettings();
    }

    /**
     * Adds an alias to this index. Aliases are kept sorted by name.
     *
     * @param alias the alias to add
     */
    public void addAlias(Alias alias) {
        // The alias must be named, since the sort calls getName() on every entry.
        aliases.add(alias);
        aliases.sort((alias1, alias2) -> alias1.getName().compareToIgnoreCase(alias2.getName()));
    }

    /**
     * Returns all aliases for this index.
     *
     * @return the list of aliases
     */
    public ArrayList<Alias> getAliases() {
        // Returns the live list; additions made directly skip the sorting.
        return aliases;
    }

    /**
     * Adds an index type. Types are kept sorted by name.
     *
     * @param type the type to add
     */
    public void addType(IndexType type) {
        types.add(type);
        types.sort((type1, type2) -> type1.getName().compareToIgnoreCase(type2.getName()));
    }

    /**
     * Returns all index types.
     *
     * @return the list of types
     */
    public ArrayList<IndexType> getTypes() {
        return types;
    }

    /**
     * Returns the names of all index types.
     *
     * @return list of type names
     */
    public List<String> getTypeNames() {
        return types.stream().map(IndexType::getName).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns the index settings as compact JSON text.
     *
     * @return the settings text
     */
    public String getSettingsText() {
        // Compact, on one line; getSettingsJson gives the pretty-printed form of the same object.
        return settings.toString();
    }

    /**
     * Returns the index settings as a formatted JSON string.
     *
     * @return the settings JSON
     */
    public String getSettingsJson() {
        return gson.toJson(settings);
    }

    /**
     * Returns the cluster this index belongs to.
     *
     * @return the cluster
     */
    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Returns the index name.
     *
     * @return the index name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of replica shards.
     *
     * @return replica count
     */
    public int getReplicas() {
        return replicas;
    }

    /**
     * Builds the root path: "/{index}".
     *
     * @return the index root path
     */
    public String getPath() {
        return "/" + name;
    }

    /**
     * Builds the refresh path: "/{index}/_refresh".
     *
     * @return the refresh path
     */
    public String refreshPath() {
        return "/" + name + "/_refresh";
    }

    /**
     * Builds the type-aware path, adding include_type_name for version 7.
     *
     * @return the type path
     */
    public String getTypePath() {
        // Only 7.x adds include_type_name=true. This reads the cluster version, which must already
        // be set.
        return cluster.getMajorVersion() >= 7 && cluster.getMajorVersion() < 8 ? "/" + name + "?include_type_name=true" : "/" + name;
    }

    /**
     * Builds the settings path: "/{index}/_settings".
     *
     * @return the settings path
     */
    public String settingsPath() {
        return "/" + name + "/_settings";
    }

    /**
     * Builds the open path: "/{index}/_open".
     *
     * @return the open path
     */
    public String openPath() {
        return "/" + name + "/_open";
    }

    /**
     * Builds the close path: "/{index}/_close".
     *
     * @return the close path
     */
    public String closePath() {
        return "/" + name + "/_close";
    }

    /**
     * Builds the scroll search path with timeout and batch size.
     *
     * @return the scroll path
     */
    public String scrollPath() {
        int timeout = cluster.getTimeout();
        int batchSize = cluster.getBatchSize();
        // The scroll keep-alive is four times the cluster timeout: timeout 5 and batch 1000 give
        // "/logs/_search/?scroll=20s&size=1000".
        return "/" + name + "/_search/?scroll=" + timeout * 4 + "s&size=" + batchSize;
    }

    /**
     * Builds the scroll continuation path.
     *
     * @param scrollId the scroll ID from previous request
     * @return the scroll continuation path
     */
    public String buildScrollPath(String scrollId) {
        // Continuation uses a fixed 5s keep-alive, independent of the cluster timeout.
        return "/_search/scroll?&scroll=5s&scroll_id=" + scrollId;
    }

    /**
     * Returns the index name.
     *
     * @return index name
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    private JsonObject createDefaultSettings() {
        // Template with empty analysis filter and analyzer objects and empty mappings; indices
        // built from it report 0 replicas.
        return JsonParser.parseString("{\"settings\": {\"index\": {\"analysis\": {\"filter\": {},\"analyzer\": {}}}},\"mappings\": {}}").getAsJsonObject();
    }
}
