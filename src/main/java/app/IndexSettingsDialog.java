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
    private Index settings;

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
        jsonView.textProperty().addListener((observable, oldValue, newValue) -> saveButton.setDisable(!canSave()));
        nameField.textProperty().addListener((observable, oldValue, newValue) -> saveButton.setDisable(!canSave()));
        // only integer input is accepted, anything else restores the previous text
        replicasField.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                Integer.valueOf(newValue);
                replicasField.setText(newValue);
            } catch (NumberFormatException e) {
                replicasField.setText(oldValue);
            }
        });
    }

    private boolean canSave() {
        return null != settings && null != nameField.getText() && !nameField.getText().isEmpty()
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
            settings = null;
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
            settings = new Index(settings.getCluster(), name, jsonView.getJson());
            if (!settings.getCluster().getIndexNames().contains(name)) {
                ElasticClient.createIndex(settings);
                Dialogs.showInfo("Created index '" + settings.getName() + "'");
            } else {
                ElasticClient.updateAnalysis(settings);
                Dialogs.showInfo("Updated settings of the index '" + settings.getName() + "'");
            }
            if (Integer.parseInt(replicasField.getText()) != settings.getReplicas()) {
                ElasticClient.setReplicas(settings, Integer.parseInt(replicasField.getText()));
                Dialogs.showInfo("Updated number of replicas in '" + settings.getName() + "'");
            }
            saveButton.getScene().getWindow().hide();
        } catch (JsonSyntaxException | IllegalStateException | SearchException e) {
            Dialogs.showError(e);
        }
    }

    @Override
    public void attach(Object... args) {
        settings = (Index) args[0];
        jsonView.setText(settings.getSettingsJson());
        replicasField.setText(String.valueOf(settings.getReplicas()));
        if (null != settings.getName()) {
            nameField.setText(settings.getName());
        } else {
            nameField.setEditable(true);
        }
    }

    @Override
    public Object result() {
        return settings;
    }
}
