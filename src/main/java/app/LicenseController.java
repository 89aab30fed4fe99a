/*
 * Drives the license window, which does two things: it sends a purchase request as a Registration
 * event, and it activates or deactivates a license key kept in a file named license in the working
 * directory. The key text is read from that file on attach and written back with writeUTF on
 * activate or deactivate. After each of these steps a LicenseCheckTask validates the current text
 * in the background. The task's result sets the status label and locks the key area when the
 * license is accepted, and the Activate and Deactivate buttons follow that locked state through
 * bindings.
 */
package app;

import app.client.RemoteLogger;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Registration;
import app.task.LicenseCheckTask;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * Controller for the License frame
 */

public final class LicenseController implements Dialog {

    /**
     * Maps each localized country name shown in the combo back to its ISO code, so the
     * Registration gets the code, not the name. If a display name repeats, only the code put last
     * is kept.
     */
    private final HashMap<String, String> countryCodes = new HashMap<>();

    @FXML
    private AnchorPane paneView;
    @FXML
    private TextField companyField;
    @FXML
    private TextField addressField;
    @FXML
    private ComboBox<String> countryCombo;
    @FXML
    private TextField emailField;
    @FXML
    private TextField countField;
    @FXML
    private Button submitButton;
    @FXML
    private Button activateButton;
    @FXML
    private Button deactivateButton;
    @FXML
    private Label licenseLabel;
    @FXML
    private TextArea licenseText;

    public void initialize(URL location, ResourceBundle resources) {
        // Submit is enabled only when every purchase field has text and a country is selected;
        // clickSubmit then checks the email and count further.
        submitButton.disableProperty().bind(companyField.textProperty().isEmpty()
                .or(addressField.textProperty().isEmpty())
                .or(countryCombo.getSelectionModel().selectedItemProperty().isNull())
                .or(emailField.textProperty().isEmpty())
                .or(countField.textProperty().isEmpty()));
        // The key area is disabled once a license is accepted. So Activate works only on a
        // non-empty, editable key, and Deactivate only on an accepted one.
        activateButton.disableProperty().bind(licenseText.textProperty().isEmpty().or(licenseText.disableProperty()));
        deactivateButton.disableProperty().bind(licenseText.textProperty().isEmpty().or(licenseText.disableProperty().not()));
        // prepare country list
        List<String> countries = new ArrayList<>();
        for (String iso: Locale.getISOCountries()) {
            String code = iso.toUpperCase();
            // An empty language with the country code gives a Locale whose display country is the
            // name in the default locale.
            Locale locale = new Locale("", iso);
            String name = locale.getDisplayCountry();
            countryCodes.put(name, code);
            countries.add(name);
        }
        Collections.sort(countries);
        countryCombo.getItems().addAll(countries);
        // Germany is preselected by its display name, which matches an entry added above because
        // both use the same default locale.
        Locale locale = new Locale("", "DE");
        countryCombo.getSelectionModel().select(locale.getDisplayCountry());
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @Override
    public void attach(Object... args) {
        // A missing license file shows an error dialog. A file that exists but holds no readable
        // UTF string, such as an empty one, just leaves the key area empty. The license check runs
        // in both cases.
        try (DataInputStream in = new DataInputStream(new FileInputStream("license"))) {
            try {
                licenseText.setText(in.readUTF());
            } catch (IOException e) {
                // NOP
            }
        } catch (IOException w) {
            Dialogs.showError(w);
        }
        refreshLicense();
    }

    @Override
    public Object result() {
        return null;
    }

    @FXML
    public void clickSubmit() {
        Registration reg = new Registration("buy", Dialogs.APP_NAME);
        // validate input fields
        if (!EmailValidator.getInstance().isValid(emailField.getText())) {
            Dialogs.showError(new IllegalArgumentException("Wrong email '" + emailField.getText() + "'"));
            return;
        }
        // Free-text fields are HTML-escaped before they are put on the Registration.
        reg.setEmail(StringEscapeUtils.escapeHtml4(emailField.getText()));
        try {
            int cnt = Integer.parseInt(countField.getText());
            // Out-of-range and non-numeric counts end in the same catch; for example "0", "100"
            // and "ten" all show the range message.
            if (cnt < 1 || cnt > 99) {
                throw new Exception();
            }
            reg.setCount(cnt);
        } catch (Exception e) {
            Dialogs.showError(new IllegalArgumentException("Number of licenses must be between 1..99"));
            return;
        }
        reg.setCompany(StringEscapeUtils.escapeHtml4(companyField.getText()));
        reg.setAddress(StringEscapeUtils.escapeHtml4(addressField.getText()));
        // Looks up the ISO code for the selected display name; the binding above keeps Submit
        // disabled while no country is selected.
        reg.setCountry(countryCodes.get(countryCombo.getSelectionModel().getSelectedItem()));
        // send registration details
        RemoteLogger.getInstance().sendEvent(reg);
        // The thank-you message and the closing of the window follow the send, as no result of it
        // is checked.
        Dialogs.showInfo("Thank you! Processing of the Purchase Requests can be expected within 3 business days, " +
                "and an electronic invoice will be sent to the Billing Email submitted.");
        paneView.getScene().getWindow().hide();
    }

    @FXML
    public void clickActivate() {
        if (!licenseText.getText().isEmpty()) {
            // The key is trimmed in the field first, so both the saved file and the later check
            // use the trimmed text.
            licenseText.setText(licenseText.getText().trim());
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream("license")))) {
                out.writeUTF(licenseText.getText());
            } catch (IOException w) {
                Dialogs.showError(w);
            }
            refreshLicense();
        }
    }

    @FXML
    public void clickDeactivate() {
        if (!licenseText.getText().isEmpty()) {
            // Clearing first means the file is overwritten with an empty string and the check then
            // runs on empty text.
            licenseText.clear();
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream("license")))) {
                out.writeUTF(licenseText.getText());
            } catch (IOException w) {
                Dialogs.showError(w);
            }
            refreshLicense();
        }
    }

    private void refreshLicense() {
        // On success the returned status text fills the label, and an accepted license disables
        // the key area, which switches the Activate and Deactivate bindings.
        TaskRunner.start(new LicenseCheckTask(licenseText.getText(), Dialogs.APP_VERSION) {

            @Override
            protected void succeeded() {
                licenseLabel.setText(getValue().getText());
                licenseText.setDisable(getValue().isAccepted());
            }

            @Override
            protected void failed() {
                Dialogs.showError(new SearchException("License validation failure. Are you offline?", getException().getMessage()));
            }

            @Override
            protected void running() {
                // NOP
            }
        });
    }
}
