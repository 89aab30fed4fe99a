/*
 * On a first start with no license file, accepting the license agreement writes the license file,
 * and the main window then logs that a newer version is available for download.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainTest {

    private final Path license = Paths.get("license");

    @Test
    void firstStartAsksToAcceptTheLicenseAndOffersTheNewerVersion() throws Exception {
        Files.deleteIfExists(license);
        Fx.later(Fx::startProgram);
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("End User License Agreement"));
        Fx.waitFor(() -> Files.exists(license));
        TextArea logs = Fx.find(Fx.window(Fx.MAIN_TITLE), "logs");
        Fx.waitFor(() -> logs.getText().contains("New Elastic Client v2.0.0 is available for download."));
    }
}
