package app.core;

/**
 * PostgreSQL database connection. Default port: 5432, default user: postgres.
 */
public final class PostgresConnection extends DatabaseConnection {

    static {
        try {
            // Loads the PostgreSQL driver by name. A missing jar is swallowed, so this class still
            // loads.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ignore) {
        }
    }

    /**
     * Creates a new PostgreSQL connection.
     *
     * @param host     host address
     * @param port     port number
     * @param user     username
     * @param password password
     * @param database database name
     */
    public PostgresConnection(String host, String port, String user, String password, String database) {
        super(host, port, user, password, database);
    }

    /**
     * Returns the database type.
     *
     * @return DbType.PostgreSQL
     */
    @Override
    public DbType getType() {
        return DbType.PostgreSQL;
    }

    /**
     * Returns the port. Uses "5432" as default if not set.
     *
     * @return the port number string
     */
    @Override
    public String getPort() {
        // An empty port means unset; a null port throws NullPointerException.
        return !port.isEmpty() ? port : "5432";
    }

    /**
     * Returns the username. Uses "postgres" as default if not set.
     *
     * @return the username
     */
    @Override
    public String getUser() {
        return !user.isEmpty() ? user : "postgres";
    }

    /**
     * Returns the JDBC connection URL: "jdbc:postgresql://{host}:{port}/{database}".
     *
     * @return the connection URL
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return String.format("jdbc:postgresql://%s:%s/%s", host, getPort(), database);
    }
}
