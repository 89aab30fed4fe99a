package app.core;

/**
 * SQL Server (MSSQL) database connection. Uses the jTDS driver (net.sourceforge.jtds.jdbc.Driver).
 * Default port: 1433, default user: sa.
 */
public final class MssqlConnection extends DatabaseConnection {

    static {
        try {
            // Loads the jTDS driver by name so JDBC can find it. If the jar is absent, the
            // exception is swallowed and this class still loads.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ignore) {
        }
    }

    /**
     * Creates a new SQL Server connection.
     *
     * @param host     host address
     * @param port     port number
     * @param user     username
     * @param password password
     * @param database database name
     */
    public MssqlConnection(String host, String port, String user, String password, String database) {
        super(host, port, user, password, database);
    }

    /**
     * Returns the database type.
     *
     * @return DbType.MSSQL
     */
    @Override
    public DbType getType() {
        return DbType.MSSQL;
    }

    /**
     * Returns the port. Uses "1433" as default if not set.
     *
     * @return the port number string
     */
    @Override
    public String getPort() {
        // An empty port means unset; a null port throws NullPointerException.
        return !port.isEmpty() ? port : "1433";
    }

    /**
     * Returns the username. Uses "sa" as default if not set.
     *
     * @return the username
     */
    @Override
    public String getUser() {
        return !user.isEmpty() ? user : "sa";
    }

    /**
     * Returns the JDBC connection URL: "jdbc:jtds:sqlserver://{host}:{port}/{database}".
     *
     * @return the connection URL
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return String.format("jdbc:jtds:sqlserver://%s:%s/%s", host, getPort(), database);
    }
}
