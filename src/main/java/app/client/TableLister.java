/*
 * Lists the names of ordinary tables visible through a JDBC connection. It opens a new connection
 * on each call and turns any SQL failure into a SearchException that carries only the message.
 */
package app.client;

import app.core.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public final class TableLister {

    public static ArrayList<String> listTables(DatabaseConnection databaseConnection) throws SearchException {
        // The connection object's string form serves as the JDBC URL; try-with-resources closes
        // the connection even when reading fails.
        try (Connection connection = DriverManager.getConnection(databaseConnection.toString(),
                databaseConnection.getUser(), databaseConnection.getPassword())) {
            var tables = new ArrayList<String>();
            // Null catalog, schema and name pattern apply no filtering; the type filter TABLE
            // leaves out views and other object kinds.
            ResultSet resultSet = connection.getMetaData().
                    getTables(null, null, null, new String[] {"TABLE"});

            while (resultSet.next()) {
                tables.add(resultSet.getString("TABLE_NAME"));
            }

            return tables;
        } catch (SQLException e) {
            throw new SearchException(e.getMessage());
        }
    }
}
