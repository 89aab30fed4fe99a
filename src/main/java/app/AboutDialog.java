/*
 * Fills the About window's label with the program name and version from Dialogs. The window takes
 * no arguments and gives back no result.
 */
package app;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller for the About frame
 */

public final class AboutDialog implements Dialog {

    @FXML
    private Label aboutLabel;

    public void initialize(URL location, ResourceBundle resources) {
        aboutLabel.setText(Dialogs.APP_NAME + " v" + Dialogs.APP_VERSION);
    }

    @Override
    public void attach(Object... args) {
    }

    @Override
    public Object result() {
        return null;
    }
}
