package app.core;

/**
 * Abstract base class representing a JDBC database connection. Subclasses provide
 * database-specific URL formats, default ports, and driver registration.
 */
public abstract class DatabaseConnection {

    /**
     * Supported database types for JDBC connections.
     */
    public enum DbType {
        MSSQL,
        MySQL,
        PostgreSQL;

        public static DbType[] all() {
            // Returns a fresh copy on each call, so callers cannot change another caller's array.
            return values().clone();
        }
    }

    /**
     * Database host. Defaults to localhost if empty.
     */
    final String host;
    /**
     * Database port. Uses database-specific default if empty.
     */
    final String port;
    /**
     * Database username. Uses database-specific default if empty.
     */
    final String user;
    /**
     * Database password.
     */
    private final String password;
    /**
     * Target database name.
     */
    final String database;

    /**
     * Creates a new database connection configuration.
     *
     * @param host     host address
     * @param port     port number
     * @param user     username
     * @param password password
     * @param database database name
     */
    DatabaseConnection(String host, String port, String user, String password, String database) {
        // Fields are package-private so subclasses can read the raw values. Unset values must be
        // empty strings, since the getters call isEmpty() and would throw on null.
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    /**
     * Returns the host. Defaults to "127.0.0.1" if not set.
     *
     * @return the host address
     */
    public String getHost() {
        return !host.isEmpty() ? host : "127.0.0.1";
    }

    /**
     * Returns the port. Subclasses use a database-specific default if not set.
     *
     * @return the port number string
     */
    public String getPort() {
        // Returned as given here; each subclass overrides it with its own default port.
        return port;
    }

    /**
     * Returns the username. Subclasses use a database-specific default if not set.
     *
     * @return the username
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the password.
     *
     * @return the password
     */
    public String getPassword() {
        // The password has no default, and an empty string is passed on as it is.
        return password;
    }

    /**
     * Returns the database name.
     *
     * @return the database name
     */
    public String getDatabase() {
        return database;
    }

    /**
     * Returns the type of this database connection.
     *
     * @return the database type
     */
    public abstract DbType getType();
}
