/*
 * Lets the user clone an index under a new name with an edited schema, and runs the copy as a
 * background IndexCloneTask. attach() must run first: it stores the source index and loads its
 * settings JSON into the editor. The window closes as soon as the task is started, so progress and
 * outcome are reported later through the log area and error alerts.
 */
package app;

import app.client.ElasticClient;
import app.client.TaskRunner;
import app.core.Index;
import app.task.IndexCloneTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the Clone frame: copies an index under a new name with a target schema.
 */
public final class CloneDialog implements Dialog {
    private Index index;

    @FXML
    private AnchorPane paneView;
    @FXML
    private TextField sourceField;
    @FXML
    private TextField nameField;
    @FXML
    private JsonEditor jsonView;
    @FXML
    private Button cloneButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The binding is re-evaluated on every edit of the name or the JSON. The button is enabled
        // only when a name is entered and ElasticClient accepts the text as a schema.
        cloneButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> nameField.getText().isEmpty() || !ElasticClient.isValidSchema(jsonView.getText()),
                nameField.textProperty(), jsonView.textProperty()));
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickClone() {
        // The name is kept in a final local so the task's callbacks can still use it after the
        // window is closed.
        final String name = nameField.getText();
        TaskRunner.startTask(new IndexCloneTask(index, name, jsonView.getText()) {

            @Override
            protected void succeeded() {
                Dialogs.showInfo("Cloned index '" + index.getName() + "' to '" + name + "'");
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

    @Override
    public void attach(Object... args) {
        index = (Index) args[0];
        sourceField.setText(index.getName());
        jsonView.setText(index.getSettingsJson());
    }

    @Override
    public Object result() {
        return index;
    }
}
