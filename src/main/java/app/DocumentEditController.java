/*
 * Drives the dialog that edits one document's JSON and saves it through ElasticClient. attach must
 * come first: it stores the Request and fills the editor and the index, type and key fields.
 * clickSave rebuilds the Request from the key field and the editor text. It updates the document
 * when a key is present and indexes a new one otherwise, and result then reports whether a save
 * succeeded.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Request;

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

/**
 * Controller class for documents dialog.
 */
public final class DocumentEditController implements Dialog {
    private Request document;
    /**
     * Set true only after a successful save; the caller reads it through result.
     */
    private Boolean saved = false;

    @FXML
    private AnchorPane paneView;
    @FXML
    private JsonEditor jsonView;
    @FXML
    private TextField keyField;
    @FXML
    private TextField indexField;
    @FXML
    private TextField typeField;
    @FXML
    private Button saveButton;
    @FXML
    private Button copyButton;

    /**
     * Initialize controller.
     *
     * @param url Location.
     * @param rb  Resources.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Save stays disabled while the editor reports its content as invalid.
        saveButton.disableProperty().bind(jsonView.validProperty().not());
    }

    /**
     * Clipboard button handler.
     */
    @FXML
    public void clickClipboard() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        // Puts the current editor text on the system clipboard as plain string content.
        content.putString(jsonView.getText());
        clipboard.setContent(content);
    }

    /**
     * Hotkey handler.
     *
     * @param e Event.
     */
    @FXML
    public void hotKeys(KeyEvent e) {
        if (e.isControlDown() && e.getCode().equals(KeyCode.S)) {
            // Ctrl+S goes through the button, and a disabled button does not fire, so the shortcut
            // cannot save invalid content either.
            saveButton.fire();
        } else if (e.getCode().equals(KeyCode.ESCAPE)) {
            // Clearing the document makes any later clickSave return at once; saved keeps whatever
            // value it had.
            document = null;
            paneView.getScene().getWindow().hide();
        }
    }

    /**
     * Save button handler.
     */
    @FXML
    public void clickSave() {
        if (null == document) {
            return;
        }

        try {
            // Keeps the original type but takes the id from the key field, so a key typed for a
            // new document becomes its id.
            document = new Request(document.getType(), keyField.getText(), jsonView.getJson());

            // A non-empty key selects update; a null or empty key creates a new document instead.
            if (null != keyField.getText() && !keyField.getText().isEmpty()) {
                ElasticClient.updateDocument(document);
                Dialogs.showInfo("Updated document '" + document.getId() + "'");
            } else {
                ElasticClient.indexDocument(document);
                Dialogs.showInfo("Created new document");
            }

            saved = true;
            // The window closes only on success. On any caught error it stays open, so the user
            // can correct the JSON.
            saveButton.getScene().getWindow().hide();
        } catch (JsonSyntaxException | IllegalStateException | SearchException e) {
            Dialogs.showError(e);
        }
    }

    /**
     * Attach parameters.
     *
     * @param params Configuration parameters.
     */
    @Override
    public void attach(Object... params) {
        // params[0] must be a Request whose type and index are set, since both are dereferenced
        // below.
        document = (Request) params[0];
        jsonView.setJson(document.getBody());

        indexField.setText(document.getType().getIndex().getName());
        typeField.setText(document.getType().getName());
        keyField.setText(document.getId());

        // New documents have no key yet, so let the user enter one
        if (null == document.getId()) {
            keyField.setEditable(true);
        }
    }

    /**
     * Return result to caller.
     *
     * @return Saved or not.
     */
    @Override
    public Object result() {
        return saved;
    }
}
