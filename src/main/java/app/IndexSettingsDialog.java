/*
 * Edits an index's settings JSON, name and replica count. On save it creates the index when the
 * name is new to the cluster, or otherwise updates its analysis settings, then changes replicas
 * when the count differs. canSave gates both the save button and clickSave: it needs an attached
 * index, a non-empty name and JSON that the client accepts as a schema. After a successful save
 * the window closes and result() returns the new Index; Escape makes it return null.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Index;

import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

final public class IndexSettingsDialog implements Dialog {
    private Index index;

    @FXML
    private AnchorPane paneView;
    @FXML
    private JsonEditor jsonView;
    @FXML
    private TextField nameField;
    @FXML
    private TextField replicasField;
    @FXML
    private Button saveButton;
    @FXML
    private Button copyButton;

    public void initialize(URL location, ResourceBundle resources) {
        // Whether save is allowed is recomputed only when the JSON or the name changes.
        jsonView.textProperty().addListener((observable, oldValue, newValue) -> saveButton.setDisable(!canSave()));
        nameField.textProperty().addListener((observable, oldValue, newValue) -> saveButton.setDisable(!canSave()));
        // only integer input is accepted, anything else restores the previous text
        replicasField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Integer.valueOf also rejects an empty string, so clearing the field restores the old
            // text; typing 3x after 3 leaves 3.
            try {
                Integer.valueOf(newValue);
                replicasField.setText(newValue);
            } catch (NumberFormatException e) {
                replicasField.setText(oldValue);
            }
        });
    }

    private boolean canSave() {
        return null != index && null != nameField.getText() && !nameField.getText().isEmpty()
                && ElasticClient.isValidSchema(jsonView.getText());
    }

    @FXML
    public void clickClipboard() {
        final Clipboard systemClipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(jsonView.getText());
        systemClipboard.setContent(content);
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {
        if (keyEvent.isControlDown() && keyEvent.getCode().equals(KeyCode.S)) {
            saveButton.fire();
        } else if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
            index = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSave() {
        if (!canSave()) {
            return;
        }
        try {
            final String name = nameField.getText();
            // The index is rebuilt from the current cluster, name and JSON before choosing between
            // create and update.
            index = new Index(index.getCluster(), name, jsonView.getJson());
            if (!index.getCluster().getIndexNames().contains(name)) {
                ElasticClient.createIndex(index);
                Dialogs.showInfo("Created index '" + index.getName() + "'");
            } else {
                ElasticClient.updateAnalysis(index);
                Dialogs.showInfo("Updated settings of the index '" + index.getName() + "'");
            }
            // Replicas are compared with the count the new Index reports, and the call is made
            // only when the field differs from it.
            if (Integer.parseInt(replicasField.getText()) != index.getReplicas()) {
                ElasticClient.setReplicas(index, Integer.parseInt(replicasField.getText()));
                Dialogs.showInfo("Updated number of replicas in '" + index.getName() + "'");
            }
            saveButton.getScene().getWindow().hide();
        } catch (JsonSyntaxException | IllegalStateException | SearchException e) {
            Dialogs.showError(e);
        }
    }

    @Override
    public void attach(Object... args) {
        index = (Index) args[0];
        jsonView.setText(index.getSettingsJson());
        replicasField.setText(String.valueOf(index.getReplicas()));
        // A null name marks a new index, so the name field is made editable for it.
        if (null != index.getName()) {
            nameField.setText(index.getName());
        } else {
            nameField.setEditable(true);
        }
    }

    @Override
    public Object result() {
        return index;
    }
}
