package app;

import app.client.RemoteLogger;
import app.client.SearchException;

import java.io.IOException;
import java.util.Optional;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Opens the windows of the actions, writes information lines to the log area, shows errors and asks questions.
 */
public final class Dialogs {

    public static final String APP_NAME = "Elastic Client";
    public static final String APP_VERSION = "1.0.0";

    private Dialogs() {
    }

    /**
     * Opens the window of an action, hands the arguments to its controller and waits until the window is closed.
     *
     * @param action the action
     * @param args   the arguments of the controller's attach()
     * @param <T>    the type of the result
     *
     * @return the result of the controller
     */
    @SuppressWarnings("unchecked")
    public static <T> T show(Action action, Object... args) {
        // Blocks until the window closes, because of showAndWait. The modal window also blocks
        // input to all other windows.
        try {
            FXMLLoader loader = action.loader();
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(action.getTitle());
            stage.setScene(new Scene(root));
            Dialog controller = loader.getController();
            // attach runs after the FXML load, so initialize and the @FXML fields are already set.
            controller.attach(args);
            stage.showAndWait();
            // Unchecked cast: a wrong T fails only where the caller uses the result. A view that
            // fails to load shows an error and gives null.
            return (T) controller.result();
        } catch (IOException e) {
            showError(e);
            return null;
        }
    }

    /**
     * Appends an information line to the log area.
     *
     * @param message the line
     */
    public static void showInfo(String message) {
        RemoteLogger.getInstance().appendLine(message);
    }

    /**
     * Shows an error with its message, and the details of a search exception.
     *
     * @param error the error
     */
    public static void showError(Throwable error) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(error.getMessage());
        if (error instanceof SearchException && null != ((SearchException) error).getDetails()) {
            TextArea details = new TextArea(((SearchException) error).getDetails());
            details.setEditable(false);
            details.setWrapText(true);
            alert.getDialogPane().setExpandableContent(details);
        }
        alert.show();
    }

    /**
     * Asks a yes/no question.
     *
     * @param question the question
     *
     * @return true if answered with yes
     */
    public static boolean confirm(String question) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ButtonType.YES, ButtonType.NO);
        Optional<ButtonType> option = alert.showAndWait();
        // Closing the alert without pressing a button counts as no.
        return option.orElse(ButtonType.NO) == ButtonType.YES;
    }

    /**
     * Tells whether the screen has a high density, which takes the large icons.
     *
     * @return true for a high-density screen
     */
    public static boolean isHiDpi() {
        // A scale above 1.0, for example 1.25 or 2.0, counts as high density.
        return Screen.getPrimary().getOutputScaleX() > 1.0;
    }

    /**
     * Compares two versions "major.minor.patch" part by part.
     *
     * @param current the running version
     * @param offered the version offered for download
     *
     * @return true if the offered version is newer
     */
    public static boolean isNewerVersion(String current, String offered) {
        String[] currentParts = current.split("\\.");
        String[] offeredParts = offered.split("\\.");
        // Missing parts count as zero, so "1.2" equals "1.2.0". The first differing part decides:
        // "1.10.0" is newer than "1.9.3" because 10 > 9. A non-numeric part throws
        // NumberFormatException.
        for (int i = 0; i < Math.max(currentParts.length, offeredParts.length); i++) {
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int offeredPart = i < offeredParts.length ? Integer.parseInt(offeredParts[i]) : 0;
            if (currentPart != offeredPart) {
                return offeredPart > currentPart;
            }
        }
        return false;
    }
}
