package app.core;

/**
 * MySQL database connection. Default port: 3306, default user: root.
 */
public final class MysqlConnection extends DatabaseConnection {

    static {
        try {
            // Loads the MySQL driver by name. A missing jar is swallowed, so this class still
            // loads.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ignore) {
        }
    }

    /**
     * Creates a new MySQL connection.
     *
     * @param host     host address
     * @param port     port number
     * @param user     username
     * @param password password
     * @param database database name
     */
    public MysqlConnection(String host, String port, String user, String password, String database) {
        super(host, port, user, password, database);
    }

    /**
     * Returns the database type.
     *
     * @return DbType.MySQL
     */
    @Override
    public DbType getType() {
        return DbType.MySQL;
    }

    /**
     * Returns the port. Uses "3306" as default if not set.
     *
     * @return the port number string
     */
    @Override
    public String getPort() {
        // An empty port means unset; a null port throws NullPointerException.
        return !port.isEmpty() ? port : "3306";
    }

    /**
     * Returns the username. Uses "root" as default if not set.
     *
     * @return the username
     */
    @Override
    public String getUser() {
        return !user.isEmpty() ? user : "root";
    }

    /**
     * Returns the JDBC connection URL: "jdbc:mysql://{host}:{port}/{database}".
     *
     * @return the connection URL
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return String.format("jdbc:mysql://%s:%s/%s", host, getPort(), database);
    }
}
