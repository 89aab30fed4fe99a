/*
 * Collects a username and password, plus a key file for SSH proxies, for a Cluster passed in
 * through attach. On submit it writes them onto that same Cluster and result hands it back. Submit
 * or Escape close the window; closing any other way leaves submitted false, so result returns
 * null.
 */
package app;

import app.core.Cluster;
import app.core.UriParser;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

/**
 * Controller for the Username and password frame
 */

public final class CredentialsController implements Dialog {

    private Cluster connection;
    /**
     * Set only by clickSubmit; result uses it to tell a confirmed dialog from a dismissed one.
     */
    private boolean submitted = false;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button submitButton;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField keyPathField;

    public void initialize(URL location, ResourceBundle resources) {
        // Submit stays disabled while the username is empty; an empty password is still accepted.
        submitButton.disableProperty().bind(usernameField.textProperty().isEmpty());
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @Override
    public void attach(Object... args) {
        // Expects the Cluster as the first argument. Its user prefills the field and the scheme of
        // its proxy URI decides whether the key path field is usable.
        connection = (Cluster) args[0];
        usernameField.setText(connection.getUser());
        // Only an ssh proxy scheme leaves the key path field enabled.
        if (!new UriParser(connection.getProxy()).getScheme().equals("ssh")) {
            keyPathField.setDisable(true);
        }
    }

    @FXML
    public void clickSubmit() {
        connection.setUser(usernameField.getText());
        connection.setPassword(passwordField.getText());
        submitted = true;
        paneView.getScene().getWindow().hide();
    }

    @FXML
    public void hitBrowse() {
        chooseKeyFile();
    }

    @FXML
    public void clickBrowse() {
        chooseKeyFile();
    }

    @Override
    public Object result() {
        if (!submitted) {
            connection = null;
        }
        return connection;
    }

    private void chooseKeyFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose SSH key");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All files", "*.*"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PuTTY", "*.ppk"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("RSA", "*.key"));
        File file = fileChooser.showOpenDialog(paneView.getScene().getWindow());
        if (null != file) {
            // The chosen key file is stored on the Cluster at once, before submit, and the field
            // then shows the stored value.
            connection.setKeyFile(file.getPath());
            keyPathField.setText(connection.getKeyFile());
        }
    }
}
