package app.core;

import app.client.SearchException;
import com.google.gson.annotations.Expose;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;

/**
 * Represents a search cluster connection with host, proxy, credentials, and SSH settings.
 */
public final class Cluster {

    /**
     * Default host URL.
     */
    @Expose
    private String host = "http://127.0.0.1:9200";
    /**
     * SSH proxy URI.
     */
    @Expose
    private String proxy = "";
    /**
     * Display name of the cluster.
     */
    @Expose
    private String name = "localhost";
    /**
     * Whether to trust self-signed certificates.
     */
    @Expose
    private boolean trustSelfSigned = false;
    /**
     * Scroll search batch size.
     */
    @Expose
    private int batchSize = 1000;
    /**
     * Connection timeout in seconds.
     */
    @Expose
    private int timeout = 5;

    /**
     * Cluster version (e.g., "7.10.2").
     */
    private transient String version = "";
    /**
     * User of the cluster's own login (HTTP basic auth), empty if it needs none.
     */
    private transient String loginUser = "";
    /**
     * Password of the cluster's own login.
     */
    private transient String loginPassword = "";
    /**
     * Display label shown after the name.
     */
    private transient String label = "";
    /**
     * SSH username, empty if no SSH connection.
     */
    private transient String user = "";
    /**
     * SSH password, empty if using key file.
     */
    private transient String password = "";
    /**
     * SSH private key file path.
     */
    private transient String keyFile = "";

    /**
     * Indices in the cluster.
     */
    private final transient ArrayList<Index> indices = new ArrayList<>();
    /**
     * Nodes of the cluster.
     */
    private final transient ArrayList<Table> tables = new ArrayList<>();

    /**
     * SSH session, or null if no SSH connection.
     */
    private transient Session session;
    /**
     * Cluster host URL that the SSH tunnel forwards to, while the host URL points at the tunnel.
     */
    private transient String tunnelledHost;

    /**
     * Creates a cluster with default settings.
     */
    public Cluster() {
    }

    /**
     * Creates a cluster with the given host URL.
     *
     * @param host the cluster host URL
     */
    public Cluster(String host) {
        // Only the host changes; every other setting keeps its field default, such as the 5 second
        // timeout and batch size 1000.
        this.host = host;
    }

    /**
     * Adds an index to this cluster. Indices are kept sorted by name.
     *
     * @param index the index to add
     */
    public void addIndex(Index index) {
        // The index needs a non-null name, because the sort below calls getName() on every entry
        // and an unnamed index throws NullPointerException.
        indices.add(index);
        // The whole list is re-sorted on each add, so lookups and name lists stay in
        // case-insensitive order, e.g. "Logs" before "metrics".
        indices.sort((index1, index2) -> index1.getName().compareToIgnoreCase(index2.getName()));
    }

    /**
     * Removes all indices from this cluster.
     */
    public void clearIndices() {
        indices.clear();
    }

    /**
     * Adds a node to this cluster. Nodes are kept sorted by name.
     *
     * @param table the node to add
     */
    public void addTable(Table table) {
        // Same rule as addIndex: every node needs a non-null name for the sort.
        tables.add(table);
        tables.sort((table1, table2) -> table1.getName().compareToIgnoreCase(table2.getName()));
    }

    /**
     * Removes all nodes from this cluster.
     */
    public void clearTables() {
        tables.clear();
    }

    /**
     * Returns all nodes of this cluster.
     *
     * @return the list of nodes
     */
    public ArrayList<Table> getTables() {
        // Returns the live list, so callers see later adds and clears; entries added to it
        // directly skip the sorting.
        return tables;
    }

    /**
     * Returns the names of all indices in this cluster.
     *
     * @return list of unique index names
     */
    public List<String> getIndexNames() {
        // Duplicate names appear once, in the order of the sorted index list.
        return indices.stream().map(Index::getName).collect(Collectors.toCollection(ArrayList::new)).stream().distinct().collect(Collectors.toList());
    }

    /**
     * Finds an index by name.
     *
     * @param index the index name to find
     *
     * @return the matching index, or null
     */
    public Index findIndex(String index) {
        // The match is exact and case-sensitive, unlike the sort order; returns the first match,
        // or null when there is none.
        return indices.stream().filter(entry -> entry.getName().equals(index)).findFirst().orElse(null);
    }

    /**
     * Returns the cluster ID (hash code as string).
     *
     * @return the hash code string
     */
    public String getId() {
        // Cluster does not override hashCode, so the ID belongs to this object instance, not to
        // its settings.
        return String.valueOf(hashCode());
    }

    /**
     * Returns the cluster display name.
     *
     * @return the name
     */
    @FXML
    public String getName() {
        return name;
    }

    /**
     * Sets the cluster display name.
     *
     * @param name the display name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Establishes an SSH tunnel to the cluster via the proxy. Does nothing if already
     * connected or if no proxy user is set.
     *
     * @throws SearchException if the SSH connection fails
     */
    public void connect() throws SearchException {
        // No-op when a session already exists or no SSH user is set, so a proxy without a user
        // (isProxyOnly) opens no tunnel here.
        if (null == session && !user.isEmpty()) {
            try {
                // Saved before host is rewritten, so disconnect can point host back at the real
                // cluster.
                tunnelledHost = host;
                JSch sch = new JSch();
                // The proxy's host key is checked against the user's known_hosts file.
                sch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                if (!keyFile.isEmpty()) {
                    sch.addIdentity(keyFile);
                }
                UriParser proxyUri = new UriParser(proxy);

                session = sch.getSession(user, proxyUri.getHost(), proxyUri.getPort());
                // Timeout is kept in seconds and JSch takes milliseconds, so 5 becomes 5000.
                session.setTimeout(timeout * 1000);
                // An empty password leaves authentication to the key file added above.
                if (!password.isEmpty()) {
                    session.setPassword(password);
                }

                session.connect();

                // Forward a local port to the cluster host and point the host URL at it.
                UriParser hostUri = new UriParser(host);
                // Local port 0 lets the system pick a free port, and JSch returns the one it
                // chose. The host URL needs an explicit port, or getPort throws.
                hostUri.setPort(session.setPortForwardingL(0, hostUri.getHost(), hostUri.getPort()));
                hostUri.setHost("127.0.0.1");

                host = hostUri.toString();
            } catch (JSchException | IllegalArgumentException exception) {
                // Closes a half-opened session and restores host before the error is reported.
                disconnect();
                throw new SearchException("Proxy " + exception.getMessage());
            }
        }
    }

    /**
     * Disconnects the SSH tunnel, points the host URL back at the cluster host and clears the session reference.
     */
    public void disconnect() {
        // Host is rewritten only when a session exists, so it is restored only then.
        if (null != session) {
            session.disconnect();
            session = null;
            host = tunnelledHost;
        }
    }

    /**
     * Returns the SSH proxy URI.
     *
     * @return the proxy URI
     */
    @FXML
    public String getProxy() {
        return proxy;
    }

    /**
     * Sets the SSH proxy URI.
     *
     * @param proxy the proxy URI
     */
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * Returns the SSH username.
     *
     * @return the username
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the SSH username.
     *
     * @param user the SSH username
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the SSH password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the SSH password.
     *
     * @param password the SSH password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the SSH key file path.
     *
     * @return the key file path
     */
    public String getKeyFile() {
        return keyFile;
    }

    /**
     * Sets the SSH key file path.
     *
     * @param keyFile the key file path
     */
    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Returns whether a proxy is set but no SSH user is given.
     *
     * @return true if proxy is set but user is empty
     */
    public boolean isProxyOnly() {
        // In this case connect() opens no tunnel.
        return !proxy.isEmpty() && user.isEmpty();
    }

    /**
     * Returns the cluster host URL.
     *
     * @return the host URL
     */
    @FXML
    public String getHost() {
        return host;
    }

    /**
     * Sets the cluster host URL.
     *
     * @param host the host URL
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the cluster version.
     *
     * @return the version string
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the major version number (first segment before the dot).
     *
     * @return major version
     */
    public int getMajorVersion() {
        String[] parts = version.split("\\.");
        // Example: "7.10.2" gives 7. While the version is still empty, parseInt throws
        // NumberFormatException, and so does every version-dependent path builder.
        return Integer.parseInt(parts[0]);
    }

    /**
     * Sets the cluster version.
     *
     * @param version the version string
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the cluster display label.
     *
     * @param label the label text
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns whether self-signed certificates are trusted.
     *
     * @return true to trust self-signed certificates
     */
    @FXML
    public boolean getTrustSelfSigned() {
        return trustSelfSigned;
    }

    /**
     * Sets whether to trust self-signed certificates.
     *
     * @param trustSelfSigned true to trust self-signed certificates
     */
    public void setTrustSelfSigned(boolean trustSelfSigned) {
        this.trustSelfSigned = trustSelfSigned;
    }

    /**
     * Returns the connection timeout in seconds.
     *
     * @return the timeout in seconds
     */
    @FXML
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the connection timeout in seconds.
     *
     * @param timeout the timeout in seconds
     */
    public void setTimeout(int timeout) {
        // This value also scales the scroll keep-alive built by Index and IndexType (four times
        // it) and the SSH timeout in connect().
        this.timeout = timeout;
    }

    /**
     * Returns the scroll search batch size.
     *
     * @return the batch size
     */
    @FXML
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Sets the scroll search batch size.
     *
     * @param batchSize the number of documents per scroll request
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Returns the user of the cluster's login.
     *
     * @return the login user
     */
    public String getLoginUser() {
        return loginUser;
    }

    /**
     * Sets the user of the cluster's login.
     *
     * @param loginUser the login user
     */
    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    /**
     * Returns the password of the cluster's login.
     *
     * @return the login password
     */
    public String getLoginPassword() {
        return loginPassword;
    }

    /**
     * Sets the password of the cluster's login.
     *
     * @param loginPassword the login password
     */
    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    /**
     * Builds the index root path: "/{index}".
     *
     * @param index the index name
     *
     * @return the index path
     */
    public String indexPath(String index) {
        return "/" + index;
    }

    /**
     * Builds the type-aware path, adding include_type_name for version 7.
     *
     * @param index the index name
     *
     * @return the type path
     */
    public String typeUrl(String index) {
        // Only 7.x gets include_type_name=true. "7.10.2" gives "/logs?include_type_name=true",
        // while 6.x and 8.x give "/logs".
        return getMajorVersion() >= 7 && getMajorVersion() < 8 ? "/" + index + "?include_type_name=true" : "/" + index;
    }

    /**
     * Builds the reindex path: "/_reindex".
     *
     * @return the reindex path
     */
    public String reindexPath() {
        return "/_reindex";
    }

    /**
     * Builds the document path for GET, PUT, POST, DELETE operations.
     * Version 8 and later omit the type segment.
     *
     * @param index the index name
     * @param type the index type (unused from version 8)
     * @param id the document ID
     *
     * @return the document path
     */
    public String documentPath(String index, String type, String id) {
        // From version 8 the type is dropped, giving "/logs/42" instead of "/logs/doc/42".
        return getMajorVersion() >= 8 ? "/" + index + "/" + id : "/" + index + "/" + type + "/" + id;
    }

    /**
     * Builds the bulk path: "/{index}/_bulk".
     *
     * @param index the index name
     *
     * @return the bulk path
     */
    public String bulkPath(String index) {
        return "/" + index + "/_bulk";
    }

    /**
     * Returns the root path: "/".
     *
     * @return "/"
     */
    public String rootPath() {
        return "/";
    }

    /**
     * Returns the cluster state path: "/_cluster/state".
     *
     * @return the cluster state path
     */
    public String clusterStatePath() {
        return "/_cluster/state";
    }

    /**
     * Returns the cluster stats path: "/_cluster/stats".
     *
     * @return the cluster stats path
     */
    public String clusterStatsPath() {
        return "/_cluster/stats";
    }

    /**
     * Returns the aliases path: "/_aliases".
     *
     * @return the aliases path
     */
    public String aliasesPath() {
        return "/_aliases";
    }

    /**
     * Returns the shard reroute path: "/_cluster/reroute".
     *
     * @return the reroute path
     */
    public String clusterReroutePath() {
        return "/_cluster/reroute";
    }

    /**
     * Returns the cluster name and label for display.
     *
     * @return "name [label]"
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // An empty label still shows the brackets, e.g. "localhost []".
        return name + " [" + label + "]";
    }
}
