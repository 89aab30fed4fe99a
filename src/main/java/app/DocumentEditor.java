/*
 * Lets the user edit a document type's mapping JSON, its type name and its target index, then
 * saves it to the cluster. Saving either creates a new index plus its mapping or updates the
 * mapping of an existing index. attach must run after initialize: it fills the fields from the
 * IndexType passed in, and the listeners set up in initialize then keep the save button's disabled
 * state in step with isFormValid. clickSave, reached by the button or Ctrl+S, replaces docType
 * with the saved version and closes the window. Escape clears docType, so result returns null
 * after a cancel.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Index;
import app.core.IndexType;

import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public final class DocumentEditor implements Dialog {

    /**
     * Type being edited; null before attach and after Escape, and this is what result hands back
     * to the caller.
     */
    private IndexType docType;

    @FXML
    private AnchorPane paneView;
    @FXML
    private JsonEditor jsonView;
    @FXML
    private Button saveButton;
    @FXML
    private Button copyButton;
    @FXML
    private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML
    private TextField typeField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each of the three inputs re-runs the full validity check on every change, so the save
        // button turns on only once all conditions hold together.
        jsonView.textProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable(!isFormValid());
        });
        typeField.textProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable(!isFormValid());
        });
        indexCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable(!isFormValid());
        });
    }

    /**
     * All four conditions must hold: a type was attached, the type name is non-empty, a non-empty
     * index is selected, and ElasticClient.hasValidProperties accepts the JSON text.
     */
    private boolean isFormValid() {
        return null != docType
                && null != typeField.getText() && !typeField.getText().isEmpty()
                && null != indexCombo.getSelectionModel().getSelectedItem() && !indexCombo.getSelectionModel().getSelectedItem().isEmpty()
                && ElasticClient.hasValidProperties(jsonView.getText());
    }

    @FXML
    public void clickClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(jsonView.getText());
        clipboard.setContent(content);
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.isControlDown() && event.getCode().equals(KeyCode.S)) {
            // fire does nothing while the button is disabled, so the shortcut obeys the same
            // validity rule as a click.
            saveButton.fire();
        }
        else if (event.getCode().equals(KeyCode.ESCAPE)) {
            docType = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSave() {
        // Repeated here so a save never proceeds on an invalid form, whatever path reached this
        // method.
        if (!isFormValid()) {
            return;
        }
        try {
            String indexName = indexCombo.getSelectionModel().getSelectedItem();
            Index newIndex = new Index(docType.getIndex().getCluster(), indexName);
            // An index name the cluster does not list yet, such as one entered in the combo, is
            // created first and then given the mapping; a listed name only has its mapping
            // updated.
            if (!docType.getIndex().getCluster().getIndexNames().contains(indexName)) {
                ElasticClient.createIndex(newIndex);
                Dialogs.showInfo("Created index '" + newIndex.getName() + "'");
                docType = new IndexType(newIndex, typeField.getText(), jsonView.getJson());
                ElasticClient.createMapping(docType);
                Dialogs.showInfo("Created type '" + docType.getName() + "'");
            }
            else {
                docType = new IndexType(newIndex, typeField.getText(), jsonView.getJson());
                ElasticClient.updateMapping(docType);
                Dialogs.showInfo("Updated type '" + docType.getName() + "'");
            }
            // Closes only after success; on any caught exception the error is shown and the dialog
            // stays open with the user's edits intact.
            saveButton.getScene().getWindow().hide();
        }
        catch (JsonSyntaxException | IllegalStateException | SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @Override
    public void attach(Object... objects) {
        docType = (IndexType) objects[0];
        jsonView.setText(docType.getMappingJson());
        indexCombo.getItems().addAll(docType.getIndex().getCluster().getIndexNames());
        // A type whose index has a name preselects it; otherwise the combo is enabled so the user
        // can pick one. A second attach argument, when given, then overrides either selection with
        // that index name.
        if (null != docType.getIndex().getName()) {
            indexCombo.getSelectionModel().select(docType.getIndex().getName());
        }
        else {
            indexCombo.setDisable(false);
        }
        if (objects.length > 1) {
            indexCombo.getSelectionModel().select((String) objects[1]);
        }
        // An existing type keeps its name; only an unnamed type makes the name field editable.
        if (null != docType.getName()) {
            typeField.setText(docType.getName());
        }
        else {
            typeField.setEditable(true);
        }
    }

    @Override
    public Object result() {
        return docType;
    }
}
