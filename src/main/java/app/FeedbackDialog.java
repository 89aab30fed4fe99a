/*
 * Collects a name, an email and a message, and on send checks the email, HTML-escapes all three
 * fields, sends them as a feedback event through the remote logger and closes the window. The send
 * button stays disabled while the name or the email is empty, but the message may be empty. Escape
 * closes the window without sending.
 */
package app;

import app.client.RemoteLogger;
import app.core.FeedbackMessage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;

final public class FeedbackDialog implements Dialog {
    @FXML
    private TextField name;
    @FXML
    private TextField email;
    @FXML
    private TextArea message;
    @FXML
    private Button sendButton;

    public void initialize(URL location, ResourceBundle resources) {
        sendButton.disableProperty().bind(name.textProperty().isEmpty().or(email.textProperty().isEmpty()));
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {
        if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
            message.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSend() {
        // An invalid address keeps the window open and is quoted in the error shown.
        if (EmailValidator.getInstance().isValid(email.getText())) {
            final FeedbackMessage feedback = new FeedbackMessage("feedback", Dialogs.APP_NAME);
            feedback.setName(StringEscapeUtils.escapeHtml4(name.getText()));
            feedback.setEmail(StringEscapeUtils.escapeHtml4(email.getText()));
            feedback.setMessage(StringEscapeUtils.escapeHtml4(message.getText()));
            RemoteLogger.getInstance().sendEvent(feedback);
            Dialogs.showInfo("Feedback sent. Thank you!");
            message.getScene().getWindow().hide();
        } else {
            Dialogs.showError(new IllegalArgumentException("Wrong email '" + email.getText() + "'"));
        }
    }

    /**
     * No arguments are read, and no result is returned.
     */
    @Override
    public void attach(Object... args) {
    }

    @Override
    public Object result() {
        return null;
    }
}
