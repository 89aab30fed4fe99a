/*
 * Lets the user send one HTTP request to the cluster passed to attach and read the answer. The
 * path is built from the chosen index, type, method and endpoint. The response is shown as text
 * and pretty-printed when it is a JSON object. The same request can also be copied to the
 * clipboard as a curl command. The form's fields are kept in static fields: result saves them and
 * the next attach restores them, so the last query reappears when the dialog is opened again.
 */
package app;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.HttpMethod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public final class QueryController implements Dialog {

    private Cluster connection;
    /**
     * The builder is configured again on each execute; the same settings every time give the same
     * pretty-printing Gson.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder();

    // Keep screen state
    private static String savedInput;
    /**
     * Static, so the saved form state is shared by every instance of this controller for as long
     * as the JVM runs.
     */
    private static String savedIndex;
    private static String savedType;
    private static HttpMethod savedMethod;
    private static String savedEndpoint;

    @FXML private AnchorPane paneView;
    @FXML private JsonEditor inputView;
    @FXML private TextArea outputView;
    @FXML private Button executeButton;
    @FXML private Button clearButton;
    @FXML private Button clipboardButton;
    @FXML private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML private ComboBox<String> typeCombo = new ComboBox<>();
    @FXML private ComboBox<HttpMethod> methodCombo = new ComboBox<>();
    @FXML private TextField endpointField;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Execute and clipboard stay disabled until an index, a type and a method are all
        // selected.
        executeButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(typeCombo.getSelectionModel().selectedItemProperty().isNull()
                        .or(methodCombo.getSelectionModel().selectedItemProperty().isNull())
                ));
        clipboardButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(typeCombo.getSelectionModel().selectedItemProperty().isNull()
                        .or(methodCombo.getSelectionModel().selectedItemProperty().isNull())
                ));
        methodCombo.getItems().addAll(HttpMethod.all());
    }

    /**
     * Checks only that the three combo box references are set; the selections themselves are
     * guarded by the button bindings in initialize.
     */
    private boolean hasAllSelectors() {
        return null != indexCombo && null != typeCombo && null != methodCombo;
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {

        if (keyEvent.isControlDown() && keyEvent.getCode().equals(KeyCode.E)) {
            // Button.fire does nothing on a disabled button, so Ctrl+E has no effect until all
            // three selections are made.
            executeButton.fire();

        } else if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {

            // The connection is dropped before hiding, so the dialog needs a new attach before it
            // can send requests again.
            connection = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickExecute() {

        if (!hasAllSelectors()) {
            return;
        }

        // The relative request path comes from the Cluster, built from the selected index and type
        // and the endpoint text.
        String path = connection.documentPath(indexCombo.getSelectionModel().getSelectedItem(), typeCombo.getSelectionModel().getSelectedItem(), endpointField.getText());
        HttpMethod method = methodCombo.getSelectionModel().getSelectedItem();

        // The match is exact and case-sensitive: only the endpoint "_reindex" with POST switches
        // to the reindex path, and other methods keep the document path.
        if (endpointField.getText().equals("_reindex") && method.equals(HttpMethod.POST)) {
            // Reindex API uses its own path
            path = connection.reindexPath();
        }

        String query = inputView.getText();

        try {
            if (!query.isEmpty()) {
                // Hand the parsed query back to the JSON-editor
                try {
                    // A query that is not a JSON object is still sent as typed: getAsJsonObject
                    // throws IllegalStateException for arrays or literals, and malformed text
                    // throws JsonSyntaxException.
                    JsonObject json = JsonParser.parseString(query).getAsJsonObject();
                    inputView.setJson(json);

                } catch (JsonSyntaxException | IllegalStateException ignored) {
                    // Query is not a valid JSON object
                }
            }
            // Execute query
            outputView.clear();
            // The raw query text is sent whether or not it parsed, and the raw response is shown
            // before any formatting.
            String output = ElasticClient.executeRequest(method, path, query, connection);
            // Print response
            outputView.setText(output);

            // Add pretty print
            try {
                Gson gson = gsonBuilder.setPrettyPrinting().disableHtmlEscaping().create();
                JsonObject json = JsonParser.parseString(output).getAsJsonObject();
                output = gson.toJson(json);
                outputView.setText(output);

            } catch (JsonSyntaxException | IllegalStateException ignored) {
                // Response is not a valid JSON object
            }

        } catch (Exception e) {
            // After any error is shown, the finally block still logs the method with host plus
            // path, so failed requests are reported too.
            Dialogs.showError(e);
        } finally {
            // Log executed command
            Dialogs.showInfo("Executed " + method + " " + connection.getHost() + path);
        }
    }

    @FXML
    public void clickClear() {
        outputView.clear();
    }

    @FXML
    public void clickClipboard() {

        if (!hasAllSelectors()) {
            return;
        }

        String path = connection.getHost() + connection.documentPath(indexCombo.getSelectionModel().getSelectedItem(), typeCombo.getSelectionModel().getSelectedItem(), endpointField.getText());
        HttpMethod method = methodCombo.getSelectionModel().getSelectedItem();

        if (endpointField.getText().equals("_reindex") && method.equals(HttpMethod.POST)) {
            // Reindex API uses its own path, as in clickExecute
            path = connection.getHost() + connection.reindexPath();
        }
        final String query = inputView.getText();
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();

        if (query.isEmpty()) {
            // With GET and an empty query this gives curl -XGET 'URL?pretty' -H 'Content-Type:
            // application/json' -d ''; a non-empty query is placed between newlines inside the
            // quotes.
            content.putString("curl -X" + method + " '" + path + "?pretty" + "' -H 'Content-Type: application/json' -d ''");
        } else {
            content.putString("curl -X" + method + " '" + path + "?pretty" + "' -H 'Content-Type: application/json' -d '\n" + query + "\n'");
        }
        // Put request as curl command to clipboard
        clipboard.setContent(content);
    }

    @Override
    public void attach(Object... args) {

        // The first argument must be a Cluster, otherwise the cast throws ClassCastException.
        connection = (Cluster) args[0];

        // Prepare combobox lists
        indexCombo.getItems().addAll(connection.getIndexNames());
        // Each index change rebuilds the type list from that index; an unknown index leaves the
        // type list empty.
        indexCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            typeCombo.getItems().clear();
            if (null != connection.findIndex(newValue)) {
                typeCombo.getItems().addAll(connection.findIndex(newValue).getTypeNames());
            }
        });
        // GET is the default method and is replaced below when a method was saved.
        methodCombo.getSelectionModel().select(HttpMethod.GET);

        // Restore previous state
        if (null != savedInput) {
            inputView.setText(savedInput);
        }
        if (null != savedIndex) {
            // The index listener is already in place, so restoring the index fills the type list
            // before the saved type is selected.
            indexCombo.getSelectionModel().select(savedIndex);
        }
        if (null != savedType) {
            typeCombo.getSelectionModel().select(savedType);
        }
        if (null != savedMethod) {
            methodCombo.getSelectionModel().select(savedMethod);
        }
        if (null != savedEndpoint) {
            endpointField.setText(savedEndpoint);
        }
    }

    @Override
    public Object result() {
        // Save fields for restore screen state
        savedInput = inputView.getText();
        savedIndex = indexCombo.getSelectionModel().getSelectedItem();
        savedType = typeCombo.getSelectionModel().getSelectedItem();
        savedMethod = methodCombo.getSelectionModel().getSelectedItem();
        savedEndpoint = endpointField.getText();
        // Saves the current form for the next attach and always returns null, since this dialog
        // produces no value.
        return null;
    }
}
