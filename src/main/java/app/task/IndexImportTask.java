/*
 * Feeds BulkIndexTask with database rows. open() connects with the connection's string form, user
 * and password, and selects the whole table into the shared ResultSet field. next() reads from
 * that field, so open() must run first; it turns each row into a bulk action line plus a document
 * line. The returned connection is what BulkIndexTask closes when the loop ends.
 */
package app.task;

import app.core.Cluster;
import app.core.DatabaseConnection;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Imports the rows of a database table into an index, one document a row; numbers and booleans keep their type.
 */
public abstract class IndexImportTask extends BulkIndexTask {
    private final DatabaseConnection database;
    private final String table;
    private ResultSet rows;

    protected IndexImportTask(Cluster cluster, String indexName, DatabaseConnection database, String table) {
        super(cluster, indexName);
        this.database = database;
        this.table = table;
    }

    @Override
    public String getName() {
        return "Import of the table '" + table + "'";
    }

    @Override
    protected AutoCloseable open() throws Exception {
        Connection connection = DriverManager.getConnection(database.toString(), database.getUser(), database.getPassword());
        try {
            rows = connection.createStatement().executeQuery("SELECT * FROM " + table);
        } catch (SQLException e) {
            // If the query fails, the connection is closed here, because it has not yet been
            // handed to the caller that would close it.
            connection.close();
            throw e;
        }
        return connection;
    }

    @Override
    protected String next() throws Exception {
        if (!rows.next()) {
            return null;
        }
        ResultSetMetaData columns = rows.getMetaData();
        JsonObject document = new JsonObject();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            Object value = rows.getObject(i);
            if (value instanceof Number) {
                document.addProperty(columns.getColumnLabel(i), (Number) value);
            } else if (value instanceof Boolean) {
                document.addProperty(columns.getColumnLabel(i), (Boolean) value);
            } else {
                // Any other value is stored as its text, and SQL NULL becomes a JSON null
                // property.
                document.addProperty(columns.getColumnLabel(i), null == value ? null : value.toString());
            }
        }
        // Clusters of major version 8 or later get an action without a type; older ones get the
        // type "_doc".
        return (cluster.getMajorVersion() >= 8 ? "{\"index\": {}}\n" : "{\"index\": {\"_type\": \"_doc\"}}\n") + document + "\n";
    }
}
