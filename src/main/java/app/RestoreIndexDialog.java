/*
 * Asks for an index name and a JSON file, then restores the file's contents into that index on the
 * attached cluster as a background task. attach supplies the cluster, and optionally a preselected
 * index, before the user can act. clickRestore asks for confirmation before overwriting an
 * existing index, starts the task and closes at once. Progress and results are then left to the
 * task's callbacks.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Cluster;
import app.task.RestoreTask;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

public final class RestoreIndexDialog implements Dialog {

    /**
     * Cluster passed to attach; cleared on Escape so that result reports null for a cancelled
     * dialog.
     */
    private Cluster server;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button restoreButton;
    @FXML
    private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML
    private TextField serverField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Restore stays disabled until some index name is selected.
        restoreButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull());
        // Pressing Enter in the combo appends the typed name to the list, so a restore can target
        // an index that does not exist yet.
        indexCombo.addEventHandler(KeyEvent.KEY_RELEASED, t -> {
            if (t.getCode() == KeyCode.ENTER) {
                indexCombo.getItems().add(indexCombo.getValue());
            }
        });
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.isControlDown() && event.getCode().equals(KeyCode.I)) {
            restoreButton.fire();
        }
        else if (event.getCode().equals(KeyCode.ESCAPE)) {
            server = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickRestore() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("IndexRestore index from file");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files", "*.json"));
        File file = fileChooser.showOpenDialog(paneView.getScene().getWindow());
        if (null == file || null == indexCombo.getSelectionModel().selectedItemProperty()) {
            return;
        }
        try {
            String index = indexCombo.getSelectionModel().selectedItemProperty().getValue();
            // Overwriting needs explicit confirmation; declining returns without starting anything
            // and keeps the dialog open.
            if (ElasticClient.indexExists(server, index) && !Dialogs.confirm("Index '" + index + "' already exists. Overwrite?")) {
                return;
            }
            // The callbacks report the start, the final document count from getValue, or the
            // task's exception, because the dialog itself is already closed by then.
            TaskRunner.startTask(new RestoreTask(server, index, file.getPath()) {

                @Override
                protected void succeeded() {
                    Dialogs.showInfo(getName() + " finished: " + getValue() + " document(s)");
                }

                @Override
                protected void failed() {
                    Dialogs.showError(getException());
                }

                @Override
                protected void running() {
                    Dialogs.showInfo(getName() + " started");
                }
            }, true);
            paneView.getScene().getWindow().hide();
        }
        catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @Override
    public void attach(Object... objects) {
        server = (Cluster) objects[0];
        indexCombo.getItems().addAll(server.getIndexNames());
        if (objects.length > 1) {
            indexCombo.getSelectionModel().select((String) objects[1]);
        }
        serverField.setText(server.getName());
    }

    @Override
    public Object result() {
        return server;
    }
}
