/*
 * Asks for credentials for the cluster passed to attach, prefilled with its current login user.
 * Submit is enabled once a username is typed; it writes the username and password into that
 * cluster object and closes the window. result returns the cluster only after a submit, so Escape
 * or closing the window yields null.
 */
package app;

import app.core.Cluster;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

final public class LoginDialog implements Dialog {
    private Cluster server;
    private boolean submitted = false;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button submitButton;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;

    public void initialize(URL location, ResourceBundle resources) {
        submitButton.disableProperty().bind(usernameField.textProperty().isEmpty());
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {
        if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSubmit() {
        // Credentials are stored on the same Cluster instance the caller passed in.
        server.setLoginUser(usernameField.getText());
        server.setLoginPassword(passwordField.getText());
        submitted = true;
        paneView.getScene().getWindow().hide();
    }

    @Override
    public void attach(Object... args) {
        server = (Cluster) args[0];
        usernameField.setText(server.getLoginUser());
    }

    @Override
    public Object result() {
        if (!submitted) {
            server = null;
        }
        return server;
    }
}
