/*
 * Starts the program with no license file, answers No to the license confirmation, and then
 * requires the program to quit without writing a license file.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

class LicenseDeclineTest {

    @Test
    void declinedLicenseQuits() throws Exception {
        Path license = Paths.get("license");
        Files.deleteIfExists(license);
        Fx.later(Fx::startProgram);
        Fx.answer("Confirmation", ButtonType.NO);
        // the program ends the JavaFX platform, whose thread then stops
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 seconds until no thread named "JavaFX Application
        // Thread" remains.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("JavaFX Application Thread"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The program did not quit");
            }
            Thread.sleep(100);
        }
        assertFalse(Files.exists(license));
    }
}
