package app.task;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;
import app.core.DatabaseConnection;
import app.core.HttpMethod;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.concurrent.Task;

/**
 * Imports the rows of a database table into an index, one document a row; numbers and booleans keep their type.
 */
public abstract class IndexImportTask extends BackgroundTask<Long> {
    private final Cluster cluster;
    private final String indexName;
    private final DatabaseConnection database;
    private final String table;

    protected IndexImportTask(Cluster cluster, String indexName, DatabaseConnection database, String table) {
        this.cluster = cluster;
        this.indexName = indexName;
        this.database = database;
        this.table = table;
    }

    @Override
    public String getName() {
        return "Import of the table '" + table + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long compute() throws SearchException {
                long total = 0;
                StringBuilder body = new StringBuilder();
                String action = cluster.getMajorVersion() >= 8 ? "{\"index\": {}}\n" : "{\"index\": {\"_type\": \"_doc\"}}\n";
                try (Connection connection = DriverManager.getConnection(database.toString(), database.getUser(), database.getPassword());
                     Statement statement = connection.createStatement();
                     ResultSet rows = statement.executeQuery("SELECT * FROM " + table)) {
                    ResultSetMetaData columns = rows.getMetaData();
                    while (rows.next() && !isCancelled()) {
                        JsonObject document = new JsonObject();
                        for (int i = 1; i <= columns.getColumnCount(); i++) {
                            Object value = rows.getObject(i);
                            if (value instanceof Number) {
                                document.addProperty(columns.getColumnLabel(i), (Number) value);
                            } else if (value instanceof Boolean) {
                                document.addProperty(columns.getColumnLabel(i), (Boolean) value);
                            } else {
                                document.addProperty(columns.getColumnLabel(i), null == value ? null : value.toString());
                            }
                        }
                        body.append(action).append(document).append('\n');
                        total = total + 1;
                        if (total % cluster.getBatchSize() == 0) {
                            ElasticClient.bulkIndex(cluster, indexName, body.toString());
                            body.setLength(0);
                        }
                    }
                } catch (SQLException e) {
                    throw new SearchException(e.getMessage());
                }
                if (body.length() > 0) {
                    ElasticClient.bulkIndex(cluster, indexName, body.toString());
                }
                ElasticClient.request(HttpMethod.POST, cluster.indexPath(indexName) + "/_refresh", cluster);
                return total;
            }

            @Override
            protected Long call() throws Exception {
                return compute();
            }
        };
    }
}
