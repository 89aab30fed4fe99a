/*
 * Lets the user pick an index of a cluster and a target file, then starts a dump task with the
 * chosen schema and compression options. attach must come first: it stores the cluster, fills the
 * index list and may preselect one. The dump button needs a selected index, and Ctrl+E fires it.
 * The task reports its start, its document count and any error through info and error dialogs. The
 * window itself closes once the task is started or the file chooser is cancelled.
 */
package app;

import app.client.TaskRunner;
import app.core.Cluster;
import app.task.DumpIndex;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

final public class IndexDumpDialog implements Dialog {
    private Cluster server;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button dumpButton;
    @FXML
    private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML
    private TextField serverField;
    @FXML
    private CheckBox withSchemaCheck;
    @FXML
    private CheckBox gzippedCheck;

    public void initialize(URL location, ResourceBundle resources) {
        dumpButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull());
    }

    @FXML
    public void hotKeys(KeyEvent keyEvent) {
        if (keyEvent.isControlDown() && keyEvent.getCode().equals(KeyCode.E)) {
            dumpButton.fire();
        } else if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
            // Escape clears the cluster, so result() returns null.
            server = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickDump() {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("IndexDump index to file");
        // The file filter follows the compression option: zip when compressed, json otherwise.
        if (gzippedCheck.isSelected()) {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Compressed files", "*.zip"));
        } else {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON files", "*.json"));
        }
        final File file = fileChooser.showSaveDialog(paneView.getScene().getWindow());
        // A cancelled chooser returns null and starts nothing; the window still closes below.
        if (file != null) {
            TaskRunner.start(new DumpIndex(server.findIndex(indexCombo.getSelectionModel().getSelectedItem()),
                    file.getPath(), withSchemaCheck.isSelected(), gzippedCheck.isSelected()) {
                @Override
                protected void running() {
                    Dialogs.showInfo(getName() + " started");
                }

                @Override
                protected void succeeded() {
                    Dialogs.showInfo(getName() + " finished: " + getValue() + " document(s)");
                }

                @Override
                protected void failed() {
                    Dialogs.showError(getException());
                }
            });
        }
        paneView.getScene().getWindow().hide();
    }

    @Override
    public void attach(Object... args) {
        server = (Cluster) args[0];
        indexCombo.getItems().addAll(server.getIndexNames());
        // An optional second argument names the index to preselect.
        if (args.length > 1) {
            indexCombo.getSelectionModel().select((String) args[1]);
        }
        serverField.setText(server.getName());
    }

    @Override
    public Object result() {
        return server;
    }
}
