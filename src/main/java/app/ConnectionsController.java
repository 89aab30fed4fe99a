/*
 * Lets the user keep a list of cluster connections in an editable table and pick one to connect
 * to. attach resets the choice and loads the list from a JSON file. If the file is missing, attach
 * first creates it empty. The custom cells write each committed edit back into the row's Cluster
 * and then rewrite the whole file. clickAdd and clickRemove do the same after changing the list.
 * clickConnect stores the selected row, which result returns after the window hides. Closing with
 * Escape leaves that value null.
 */
package app;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import app.core.Cluster;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public final class ConnectionsController implements Dialog {

    /**
     * Relative file name, so Java resolves it against the process's working directory; every load
     * and save reads or rewrites this one file as a whole.
     */
    private static final String settingsPath = "settings";
    private static final Gson gson = new Gson();
    /**
     * Captures the generic ArrayList<Cluster> type so Gson can read and write the file as a JSON
     * array of Cluster objects rather than raw maps.
     */
    private static final Type connectionListType = new TypeToken<ArrayList<Cluster>>(){}.getType();
    /**
     * Set only by clickConnect and cleared on every attach, so result returns a row only when
     * Connect was pressed during the current showing.
     */
    private Cluster selectedConnection;

    @FXML private AnchorPane paneView;
    @FXML private TableView<Cluster> table;
    @FXML private TableColumn<Cluster, String> name;
    @FXML private TableColumn<Cluster, String> host;
    @FXML private TableColumn<Cluster, Boolean> trustSelfSigned;
    @FXML private TableColumn<Cluster, Integer> batchSize;
    @FXML private TableColumn<Cluster, Integer> timeout;
    @FXML private TableColumn<Cluster, String> proxy;
    @FXML private Button connectButton;
    @FXML private Button addButton;
    @FXML private Button removeButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Both buttons stay disabled while no row is selected, which lets clickConnect and
        // clickRemove rely on getSelectedItem being non-null.
        connectButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        removeButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

        Label nameLabel = new Label("Name");
        nameLabel.setTooltip(new Tooltip("Connection name"));
        name.setGraphic(nameLabel);
        // Column widths follow the table width; the six factors add up to 0.98, so for a 1000 px
        // table name gets 200 px, batch-size 120 px and 20 px stay free.
        name.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
        // PropertyValueFactory looks up a matching property or getter on Cluster by this name, so
        // each Column constant must match a Cluster property name exactly.
        name.setCellValueFactory(new PropertyValueFactory<>(Column.name.toString()));
        name.setCellFactory(column -> new StringCell(Column.name));

        Label hostLabel = new Label("Host");
        hostLabel.setTooltip(new Tooltip("<http|https>://<domain|ip>:<port>"));
        host.setGraphic(hostLabel);
        host.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
        host.setCellValueFactory(new PropertyValueFactory<>(Column.host.toString()));
        host.setCellFactory(column -> new StringCell(Column.host));

        Label batchSizeLabel = new Label("Batch-size");
        batchSizeLabel.setTooltip(new Tooltip("Maximum number of documents in one batch"));
        batchSize.setGraphic(batchSizeLabel);
        batchSize.prefWidthProperty().bind(table.widthProperty().multiply(0.12));
        batchSize.setCellValueFactory(new PropertyValueFactory<>(Column.batchSize.toString()));
        // Each numeric column gets its own centered IntegerCell that knows its Column, which
        // decides which Cluster setter a commit calls.
        batchSize.setCellFactory(column -> {
            final IntegerCell cell = new IntegerCell(Column.batchSize);
            cell.setStyle("-fx-alignment: CENTER;");
            return cell;
        });

        Label timeoutLabel = new Label("Timeout, s");
        timeoutLabel.setTooltip(new Tooltip("Connection timeout in seconds"));
        timeout.setGraphic(timeoutLabel);
        timeout.prefWidthProperty().bind(table.widthProperty().multiply(0.12));
        timeout.setCellValueFactory(new PropertyValueFactory<>(Column.timeout.toString()));
        timeout.setCellFactory(column -> {
            final IntegerCell cell = new IntegerCell(Column.timeout);
            cell.setStyle("-fx-alignment: CENTER;");
            return cell;
        });

        Label trustSelfSignedLabel = new Label("Self-signed");
        trustSelfSignedLabel.setTooltip(new Tooltip("Trust self-signed TLS certificates in https"));
        trustSelfSigned.setGraphic(trustSelfSignedLabel);
        trustSelfSigned.prefWidthProperty().bind(table.widthProperty().multiply(0.14));
        trustSelfSigned.setCellValueFactory(new PropertyValueFactory<>(Column.trustSelfSigned.toString()));
        trustSelfSigned.setCellFactory(column -> {
            final BooleanCell cell = new BooleanCell(Column.trustSelfSigned);
            cell.setStyle("-fx-alignment: CENTER;");
            return cell;
        });

        Label proxyLabel = new Label("Proxy");
        proxyLabel.setTooltip(new Tooltip("ssh://<domain|ip>:<port>"));
        proxy.setGraphic(proxyLabel);
        proxy.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
        proxy.setCellValueFactory(new PropertyValueFactory<>(Column.proxy.toString()));
        proxy.setCellFactory(column -> new StringCell(Column.proxy));
    }

    /**
     * An empty file can come back as null from Gson rather than an empty list, which is why attach
     * checks the result before adding it.
     */
    private List<Cluster> loadConnections() throws IOException, JsonSyntaxException {
        try(InputStreamReader isr = new InputStreamReader(new FileInputStream(settingsPath), StandardCharsets.UTF_8)) {
            return gson.fromJson(new JsonReader(isr), connectionListType);
        }
    }

    /**
     * FileOutputStream truncates the file first, so each call replaces the stored list with
     * exactly the given items.
     */
    private void saveConnections(List<Cluster> connections) throws IOException, JsonSyntaxException {
        try(OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(settingsPath), StandardCharsets.UTF_8)) {
            gson.toJson(connections, connectionListType, new JsonWriter(osw));
        }
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {

        if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void editCommitName(TableColumn.CellEditEvent<Cluster, String> editEvent) {
        // Looks up the Cluster at the edited row and stores the new name, the same update
        // StringCell.commitEdit performs for the name column.
        editEvent.getTableView().getItems().get(editEvent.getTablePosition().getRow()).setName(editEvent.getNewValue());
    }

    @FXML
    public void editCommitHost(TableColumn.CellEditEvent<Cluster, String> editEvent) {
        editEvent.getTableView().getItems().get(editEvent.getTablePosition().getRow()).setHost(editEvent.getNewValue());
    }

    @FXML
    public void editCommitProxy(TableColumn.CellEditEvent<Cluster, String> editEvent) {
        editEvent.getTableView().getItems().get(editEvent.getTablePosition().getRow()).setProxy(editEvent.getNewValue());
    }

    @FXML
    public void clickConnect() {

        // Remembers the selected row before hiding the window, so the caller reading result after
        // the dialog closes gets this Cluster.
        selectedConnection = table.getSelectionModel().getSelectedItem();
        paneView.getScene().getWindow().hide();
    }

    @FXML
    public void clickAdd() {

        try {
            // The new row is a Cluster with its default values and is written to the file at once,
            // so it persists even if never edited.
            table.getItems().add(new Cluster());
            saveConnections(table.getItems());

        } catch (IOException e) {
            Dialogs.showError(e);
        }
    }

    @FXML
    public void clickRemove() {

        try {
            // Removing the selected row and saving immediately keeps the file in step with the
            // table.
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
            saveConnections(table.getItems());

        } catch (IOException e) {
            Dialogs.showError(e);
        }
    }

    @Override
    public void attach(Object... args) {

        // Cleared first so a connection chosen in an earlier showing is not returned if this one
        // is closed with Escape.
        selectedConnection = null;

        final Path settings = Paths.get(settingsPath);
        // With NOFOLLOW_LINKS a symbolic link at this path counts as present even when its target
        // is missing, so no file is created in that case.
        if (!Files.exists(settings, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createFile(settings);

            } catch (IOException e) {
                Dialogs.showError(e);
            }
        }

        try {
            // The table is emptied before loading, so a failed or empty load leaves no rows from a
            // previous showing.
            table.getItems().clear();
            List<Cluster> connections = loadConnections();
            // The rows become the loaded Cluster objects themselves, so later edits change the
            // same instances that saveConnections writes back.
            if (null != connections) {
                table.getItems().addAll(FXCollections.observableList(connections));
            }

        } catch (IOException | JsonSyntaxException e) {
            Dialogs.showError(e);
        }
    }

    @Override
    public Object result() {
        // Returns the Cluster chosen with Connect, or null when the window was closed any other
        // way.
        return selectedConnection;
    }

    // Columns
    private enum Column {
        /**
         * Constant names double as Cluster property names for the value factories and as tags
         * telling each cell which setter to call.
         */
        name, host, trustSelfSigned, batchSize, timeout, proxy;
        public static Column[] all() {
            // Returns a copy of the values array, so a caller changing it cannot affect later
            // calls.
            return values().clone();
        }
        public static Column parse(String value) {
            // Enum.valueOf throws IllegalArgumentException for any text that is not exactly one of
            // the constant names.
            return Enum.valueOf(Column.class, value);
        }
    }

    // Editable cell for string data type
    class StringCell extends TableCell<Cluster, String> {

        private TextField textField;
        private final Column column;

        StringCell(Column column) {
            this.column = column;
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // The text field and its two listeners are built only on the first edit and reused
            // after that, so listeners are never added twice.
            if (null == textField) {
                textField = new TextField(getItem());
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // Losing focus commits the typed text, so clicking elsewhere saves the value
                    // just as pressing Enter does.
                    if (oldValue && !newValue) {
                        commitEdit(textField.getText());
                    }
                });
                textField.setOnKeyReleased(keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.ENTER) {
                        commitEdit(textField.getText());
                    }
                });
            }
            // Refreshed on every edit because the reused field may still hold text from an earlier
            // edit or an earlier row.
            textField.setText(getItem());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Shows the field's text rather than the item, so after cancelling the cell displays
            // whatever was typed until the next updateItem.
            setText(textField.getText());
            setGraphic(null);
        }

        @Override
        public void commitEdit(String value) {
            // The superclass fires the edit-commit event; afterwards the matching setter below
            // writes the value into the row's Cluster and the file is saved.
            super.commitEdit(value);
            // Update cluster
            if (column.equals(Column.host)) {
                // The row index comes from the cell's TableRow, so the value goes to the Cluster
                // shown in that row of the table's items.
                getTableView().getItems().get(getTableRow().getIndex()).setHost(value);
            }
            if (column.equals(Column.name)) {
                getTableView().getItems().get(getTableRow().getIndex()).setName(value);
            }
            if (column.equals(Column.proxy)) {
                getTableView().getItems().get(getTableRow().getIndex()).setProxy(value);
            }
            try {
                // Save change
                saveConnections(getTableView().getItems());
            } catch (IOException e) {
                Dialogs.showError(e);
            }
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows show nothing, an editing cell keeps its text field, and all other cells
            // show the plain string.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                if (null != textField) {
                    textField.setText(getItem());
                }
                setText(null);
                setGraphic(textField);
            } else {
                setText(getItem());
                setGraphic(null);
            }
        }
    }

    // Editable cell for integer data type
    class IntegerCell extends TableCell<Cluster, Integer> {

        private TextField textField;
        private final Column column;

        IntegerCell(Column column) {
            this.column = column;
        }

        @Override
        public void startEdit() {
            super.startEdit();
            if (null == textField) {
                // Integer values are turned into text for editing and parsed back in
                // parseAndCommit.
                textField = new TextField(getItem().toString());
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (oldValue && !newValue) {
                        parseAndCommit(textField.getText());
                    }
                });
                textField.setOnKeyReleased(keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.ENTER) {
                        parseAndCommit(textField.getText());
                    }
                });
            }
            textField.setText(getItem().toString());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(textField.getText());
            setGraphic(null);
        }

        /**
         * Reads the text field again instead of using its argument; input that Integer.valueOf
         * cannot parse is dropped and nothing is committed.
         */
        void parseAndCommit(String value) {

            try {
                // For example "30" commits 30, while "abc", " 30" and "3000000000" throw
                // NumberFormatException and are ignored.
                commitEdit(Integer.valueOf(textField.getText()));

            } catch (NumberFormatException ignored) {
            }
        }

        @Override
        public void commitEdit(Integer value) {
            // a value that is not positive is not taken: the cell keeps showing the value kept
            super.commitEdit(value > 0 ? value : getItem());
            // Update cluster
            if (column.equals(Column.batchSize) && value > 0) {
                // For example 0 or -5 keeps the old value in the cell and calls no setter; 30 in
                // the timeout column calls setTimeout(30).
                getTableView().getItems().get(getTableRow().getIndex()).setBatchSize(value);
            }
            if (column.equals(Column.timeout) && value > 0) {
                getTableView().getItems().get(getTableRow().getIndex()).setTimeout(value);
            }
            // The list is saved even when a value was rejected, which rewrites the file with
            // unchanged data.
            try {
                // Save change
                saveConnections(getTableView().getItems());
            } catch (IOException e) {
                Dialogs.showError(e);
            }
        }

        @Override
        public void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                if (null != textField) {
                    textField.setText(getItem().toString());
                }
                setText(null);
                setGraphic(textField);
            } else {
                setText(getItem().toString());
                setGraphic(null);
            }
        }
    }

    // Editable checkbox cell for boolean data type
    class BooleanCell extends TableCell<Cluster, Boolean> {

        /**
         * One CheckBox per cell, created once and always set as the graphic; updateItem only
         * toggles its visibility.
         */
        private final CheckBox checkBox;
        private final Column column;

        BooleanCell(Column column) {

            this.column = column;
            checkBox = new CheckBox();
            checkBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue && !newValue) {
                    // The value is committed only when the checkbox loses focus, so a click is
                    // saved once focus moves elsewhere.
                    commitEdit(checkBox.isSelected());
                }
            });
            setGraphic(checkBox);
        }

        @Override
        public void commitEdit(Boolean value) {
            super.commitEdit(value);
            // Update cluster
            if (column.equals(Column.trustSelfSigned)) {
                getTableView().getItems().get(getTableRow().getIndex()).setTrustSelfSigned(value);
            }
            try {
                // Save change
                saveConnections(getTableView().getItems());
            } catch (IOException e) {
                Dialogs.showError(e);
            }
        }

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                checkBox.setVisible(true);
                // Reflects the row's stored flag each time the cell is reused for another row.
                checkBox.setSelected(getItem());
            } else {
                // Empty rows hide the checkbox instead of removing it, so the same control is
                // shown again when the cell gets a row.
                checkBox.setVisible(false);
            }
        }
    }
}
