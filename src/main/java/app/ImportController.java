/*
 * Drives the dialog that imports the rows of one database table into a named index on the attached
 * cluster. Picking a driver clears all fields and prefills host, port and user from a fresh
 * connection. Loading tables builds another connection from the current fields and lists them
 * through TableLister, and importing builds one more and starts an IndexImportTask through
 * TaskRunner. Every step creates its connection anew through createConnection, so it reflects the
 * current field text. Bindings gate the table list and the import button on the required fields,
 * and attach must supply the target cluster before any import.
 */
package app;

import app.client.SearchException;
import app.client.TableLister;
import app.client.TaskRunner;
import app.core.Cluster;
import app.core.DatabaseConnection;
import app.core.MssqlConnection;
import app.core.MysqlConnection;
import app.core.PostgresConnection;
import app.task.IndexImportTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Controller class for import index.
 */
@SuppressWarnings("unused")
public final class ImportController implements Dialog {
    /**
     * Target cluster from attach; it is passed to the import task and returned by result.
     */
    private Cluster server;

    @FXML
    private AnchorPane paneView;
    @FXML
    private ComboBox<DatabaseConnection.DbType> driversCombo = new ComboBox<>();
    @FXML
    private TextField hostField;
    @FXML
    private TextField portField;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField databaseField;
    @FXML
    private ComboBox<String> tablesCombo = new ComboBox<>();
    @FXML
    private TextField serverField;
    @FXML
    private TextField indexField;
    @FXML
    private Button importButton;

    /**
     * Initialize controller.
     *
     * @param url Location.
     * @param rb  Resources.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The table list needs a driver, host, port and user; password and database may stay
        // empty.
        tablesCombo.disableProperty().bind(
            driversCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(hostField.textProperty().isEmpty()
                    .or(portField.textProperty().isEmpty()
                        .or(usernameField.textProperty().isEmpty())
                    )
                )
        );

        // Import also needs a chosen table and a non-empty index name, on top of the table-list
        // conditions.
        importButton.disableProperty().bind(
            driversCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(hostField.textProperty().isEmpty()
                    .or(portField.textProperty().isEmpty()
                        .or(usernameField.textProperty().isEmpty()
                            .or(tablesCombo.getSelectionModel().selectedItemProperty().isNull()
                                .or(indexField.textProperty().isEmpty())
                            )
                        )
                    )
                )
        );
    }

    /**
     * Hotkey handler.
     *
     * @param e Event.
     */
    @FXML
    public void hotKeys(KeyEvent e) {
        if (e.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    /**
     * Driver selection handler.
     */
    @FXML
    public void onDriverSelected() {
        // Switching driver wipes every field, the loaded tables and the index name, because they
        // belong to the previous database type.
        hostField.clear();
        portField.clear();
        usernameField.clear();
        passwordField.clear();
        databaseField.clear();

        tablesCombo.getItems().clear();
        indexField.clear();

        // The connection is built from the just-cleared fields, and its host, port and user are
        // written back. Whatever the connection reports for empty input therefore becomes the
        // prefilled value.
        DatabaseConnection conn = createConnection();

        if (null != conn) {
            hostField.setText(conn.getHost());
            portField.setText(conn.getPort());
            usernameField.setText(conn.getUser());
        }
    }

    /**
     * Load tables button handler.
     */
    @FXML
    public void clickLoadTables() {
        // Old tables are removed first, so a failed listing leaves the list empty.
        tablesCombo.getItems().clear();

        DatabaseConnection conn = createConnection();

        if (null != conn) {
            try {
                tablesCombo.getItems().addAll(TableLister.listTables(conn));
            } catch (SearchException e) {
                // A listing failure is only shown to the user; the fields keep their values.
                Dialogs.showError(e);
            }
        }
    }

    /**
     * Import button handler.
     */
    @FXML
    public void clickImport() {
        DatabaseConnection conn = createConnection();
        String indexName = indexField.getText();
        String tableName = tablesCombo.getValue();

        // Returns without a message when no driver is chosen or a name is empty, leaving the
        // dialog open.
        if (null == conn || indexName.isEmpty() || tableName.isEmpty()) {
            return;
        }

        // The trailing true is passed on to TaskRunner.startTask. The callbacks report the start,
        // the document count on success, or the exception on failure.
        TaskRunner.startTask(new IndexImportTask(server, indexName, conn, tableName) {
            @Override
            protected void succeeded() {
                Dialogs.showInfo(this.getName() + " finished: " + this.getValue() + " document(s)");
            }

            @Override
            protected void failed() {
                Dialogs.showError(this.getException());
            }

            @Override
            protected void running() {
                Dialogs.showInfo(this.getName() + " started");
            }
        }, true);

        // Closes as soon as the task is handed off, without waiting for the import to finish.
        paneView.getScene().getWindow().hide();
    }

    /**
     * Attach parameters.
     *
     * @param params Configuration parameters.
     */
    @Override
    public void attach(Object... params) {
        server = (Cluster) params[0];
        serverField.setText(server.getName());
        // params[0] must be a Cluster. The driver list is filled from DbType.all only here, so no
        // driver can be chosen before attach.
        driversCombo.getItems().addAll(DatabaseConnection.DbType.all());
    }

    /**
     * Return result to caller.
     *
     * @return Cluster to refresh.
     */
    @Override
    public Object result() {
        return server;
    }

    /**
     * Create db connection.
     *
     * @return Database connection.
     */
    private DatabaseConnection createConnection() {
        // Stays null when no driver is chosen, which every caller treats as "do nothing".
        DatabaseConnection conn = null;

        if (null != driversCombo.getValue()) {
            // Each DbType case passes the same five field values, in the same order, to its own
            // connection class; an unmatched value returns null. For example, MySQL with host db
            // and port 3306 builds MysqlConnection("db", "3306", user, password, database).
            switch (driversCombo.getValue()) {
                case MSSQL:
                    conn = new MssqlConnection(hostField.getText(), portField.getText(), usernameField.getText(), passwordField.getText(), databaseField.getText());
                    break;
                case MySQL:
                    conn = new MysqlConnection(hostField.getText(), portField.getText(), usernameField.getText(), passwordField.getText(), databaseField.getText());
                    break;
                case PostgreSQL:
                    conn = new PostgresConnection(hostField.getText(), portField.getText(), usernameField.getText(), passwordField.getText(), databaseField.getText());
                    break;
                default:
                    return null;
            }
        }

        return conn;
    }
}
