/*
 * Lets the user add a new alias or rename an existing one through ElasticClient; which of the two
 * happens depends on whether the attached Alias already has a name. Dialogs.show calls attach()
 * after the view is loaded, so initialize() only binds controls, and attach() fills the index list
 * and sets the mode. The alias field is the dialog's result, and it is null after Escape.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Alias;
import app.core.Index;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the Alias frame: adds an alias to an index, or renames an existing alias.
 */
public final class AliasDialog implements Dialog {
    private Alias alias;

    @FXML
    private AnchorPane paneView;
    @FXML
    private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML
    private TextField nameField;
    @FXML
    private Button saveButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Save stays disabled until an index is chosen and the name field holds text, so clickSave
        // always has both values.
        saveButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(nameField.textProperty().isEmpty()));
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            // Clearing the alias makes result() return null, so the caller can tell a cancelled
            // window from a saved one.
            alias = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSave() {
        try {
            if (null == alias.getName()) {
                // In add mode the attached alias only carries the cluster. A new Alias is built on
                // the chosen index name of that cluster and replaces the field, so result()
                // returns it.
                alias = new Alias(new Index(alias.getIndex().getCluster(), indexCombo.getSelectionModel().getSelectedItem()), nameField.getText());
                ElasticClient.addAlias(alias);
                Dialogs.showInfo("Added alias '" + alias.getName() + "' to index '" + alias.getIndex().getName() + "'");
            } else {
                ElasticClient.moveAlias(alias, nameField.getText());
                Dialogs.showInfo("Renamed alias '" + alias.getName() + "' to '" + nameField.getText() + "'");
            }
            paneView.getScene().getWindow().hide();
        } catch (SearchException e) {
            Dialogs.showError(e);
        }
    }

    // params: the alias, and for a new alias the name of the index it is added to
    @Override
    public void attach(Object... args) {
        alias = (Alias) args[0];
        indexCombo.getItems().addAll(alias.getIndex().getCluster().getIndexNames());
        if (null != alias.getName()) {
            // a renamed alias stays on its index
            indexCombo.getSelectionModel().select(alias.getIndex().getName());
            indexCombo.setDisable(true);
            nameField.setText(alias.getName());
        } else if (args.length > 1) {
            indexCombo.getSelectionModel().select((String) args[1]);
        }
    }

    @Override
    public Object result() {
        return alias;
    }
}
