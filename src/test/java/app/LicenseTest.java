/*
 * Walks the License dialog, starting from an empty license file. It checks the purchase form's
 * email and count rules and the request the form submits. It then checks that a refused key is
 * stored in the license file but leaves the copy unlicensed. Finally it restarts the program with
 * that key and requires a second connection to be refused.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void purchaseRequestIsSentAndARefusedKeyLeavesTheCopyUnlicensed() throws Exception {
        Files.write(Paths.get("license"), new byte[0]);
        Fx.run(Fx::startProgram);
        Stage main = Fx.window(Fx.MAIN_TITLE);
        Stage purchase = open(main);
        Fx.waitFor(() -> "Unlicensed copy".equals(((Label) Fx.find(purchase, "licenseLabel")).getText()));
        Fx.fill(purchase, "companyField", "Shop Ltd");
        Fx.fill(purchase, "addressField", "1 Main Street");
        Fx.fill(purchase, "emailField", "buyer@");
        Fx.fill(purchase, "countField", "2");
        Fx.press(purchase.getScene().getRoot(), "submitButton");
        // "buyer@" has no domain part and must be refused.
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Wrong email 'buyer@'"));
        Fx.fill(purchase, "emailField", "buyer@example.com");
        Fx.fill(purchase, "countField", "100");
        Fx.press(purchase.getScene().getRoot(), "submitButton");
        // 100 is outside the allowed 1..99 range.
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Number of licenses must be between 1..99"));
        Fx.fill(purchase, "countField", "2");
        Fx.press(purchase.getScene().getRoot(), "submitButton");
        Fx.waitFor(() -> !purchase.isShowing());
        // The submitted request also carries the country "DE", which the form never asked for.
        Fx.waitFor(() -> Fx.collector().contains("\"company\":\"Shop Ltd\",\"address\":\"1 Main Street\",\"country\":\"DE\",\"email\":\"buyer@example.com\",\"count\":2"));

        Stage activation = open(main);
        Fx.fill(activation, "licenseText", "KEY-123");
        Fx.press(activation.getScene().getRoot(), "activateButton");
        Fx.waitFor(() -> "License key is not valid".equals(((Label) Fx.find(activation, "licenseLabel")).getText()));
        // After a refused key the key field stays editable and the deactivate button stays
        // disabled.
        assertFalse(Fx.find(activation, "licenseText").isDisabled());
        assertTrue(Fx.find(activation, "deactivateButton").isDisabled());
        try (DataInputStream in = new DataInputStream(new FileInputStream("license"))) {
            // The key is stored in DataOutputStream's modified UTF-8 form with a two-byte length
            // prefix, so readUTF must return it unchanged.
            assertEquals("KEY-123", in.readUTF());
        }
        Fx.run(() -> {
            activation.hide();
            main.hide();
        });

        // started again with the refused key, the program still refuses a second connection
        Fx.run(Fx::startProgram);
        Stage restarted = Fx.window(Fx.MAIN_TITLE);
        // The first connection succeeds and is logged, while the second one is refused for lack of
        // a commercial license.
        Fx.connect(restarted, Fx.cluster("local", "http://localhost:9200"));
        Fx.connectedPane(restarted);
        Fx.connect(restarted, Fx.cluster("local", "http://localhost:9200"));
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Parallel connections require Commercial License"));
        assertTrue(((TextArea) Fx.find(restarted, "logs")).getText().contains("Connected to local"));
    }

    private static Stage open(Stage main) throws Exception {
        Fx.later(() -> Fx.menu(main, "License...").fire());
        return Fx.window("License");
    }
}
