/*
 * Loads the main view and shows it with the program name and version as the title. After the stage
 * is visible, it calls the controller's attach() with no arguments.
 */
package app;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: shows the main window, then hands over to its controller.
 */
public final class Main extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Main.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.setTitle(Dialogs.APP_NAME + " v" + Dialogs.APP_VERSION);
        stage.show();
        ((Dialog) loader.getController()).attach();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
