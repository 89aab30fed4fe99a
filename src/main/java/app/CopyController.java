/*
 * Drives the dialog that copies one index of a source cluster into a chosen cluster under a chosen
 * index name. The caller must run attach before the user acts: it stores the source cluster in
 * server and fills the three combos, and clickCopy later looks up the selected index name on that
 * same server. The copy button stays disabled until all three combos have a selection. clickCopy
 * asks for confirmation if the target index exists, hands the work to TaskRunner and then closes
 * the window, and result returns the source cluster to the caller.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Cluster;
import app.core.Index;
import app.task.IndexCopyTask;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Controller class for documents copy.
 */
public final class CopyController implements Dialog {
    /**
     * Source cluster set by attach; supplies the names for the source and target-name lists, and
     * result returns it.
     */
    private Cluster server;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button copyButton;
    @FXML
    private ComboBox<String> fromCombo = new ComboBox<>();
    @FXML
    private ComboBox<Cluster> toCombo = new ComboBox<>();
    @FXML
    private ComboBox<String> asCombo = new ComboBox<>();
    @FXML
    private TextField serverField;
    @FXML
    private CheckBox overwriteCheck;

    /**
     * Initialize controller.
     *
     * @param url Location.
     * @param rb  Resources.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The binding keeps the button disabled while any of the three selections is null, so
        // clickCopy is normally reached with all of them set.
        copyButton.disableProperty().bind(fromCombo.getSelectionModel().selectedItemProperty().isNull()
            .or(toCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(asCombo.getSelectionModel().selectedItemProperty().isNull()))
        );
        // Enter adds the typed index name to the target list
        asCombo.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The typed value is appended as is, with no duplicate check, so pressing Enter
                // twice adds the same name twice.
                asCombo.getItems().add(asCombo.getValue());
            }
        });
    }

    /**
     * Hotkey handler.
     *
     * @param e Event.
     */
    @FXML
    public void hotKeys(KeyEvent e) {
        // Escape closes the dialog without starting a copy.
        if (e.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    /**
     * Copy button handler.
     */
    @FXML
    public void clickCopy() {
        // The selected name is resolved against the attached cluster; if findIndex yields null,
        // the check below stops the copy.
        Index srcIndex = server.findIndex(fromCombo.getSelectionModel().getSelectedItem());
        Cluster dst = toCombo.getSelectionModel().getSelectedItem();
        String destination = asCombo.getSelectionModel().getSelectedItem();

        // Any missing piece ends the handler quietly, with no message and the dialog left open.
        if (null == srcIndex || null == dst || null == destination) {
            return;
        }

        try {
            // The two branches differ only in the prompt text; in both, an existing target index
            // needs confirmation, and declining returns before any task is started.
            if (overwriteCheck.isSelected()) {
                if (ElasticClient.indexExists(dst, destination)) {
                    if (!Dialogs.confirm("Index '" + destination + "' already exists. Overwrite?")) {
                        return;
                    }
                }
            } else {
                if (ElasticClient.indexExists(dst, destination)) {
                    if (!Dialogs.confirm("Index '" + destination + "' already exists. Append mismatching documents?")) {
                        return;
                    }
                }
            }

            // The overwrite choice is passed to the task. The overridden callbacks report the
            // start, the document count on success, or the exception on failure.
            TaskRunner.start(new IndexCopyTask(srcIndex, dst, destination, overwriteCheck.isSelected()) {
                @Override
                protected void succeeded() {
                    Dialogs.showInfo(this.getName() + " finished: " + this.getValue() + " document(s)");
                }

                @Override
                protected void failed() {
                    Dialogs.showError(this.getException());
                }

                @Override
                protected void running() {
                    Dialogs.showInfo(this.getName() + " started");
                }
            });
        } catch (SearchException ex) {
            // A SearchException from the existence check is shown, and the dialog stays open so
            // the user can retry.
            Dialogs.showError(ex);
            return;
        }

        // Reached only after the task was handed to TaskRunner, so the window closes while the
        // copy may still be running.
        paneView.getScene().getWindow().hide();
    }

    /**
     * Attach parameters.
     *
     * @param params Configuration parameters.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Object... params) {
        // params[0] must be a Cluster and params[1] a List of Cluster; other types fail here with
        // ClassCastException.
        server = (Cluster) params[0];
        List<Cluster> clusters = (List<Cluster>) params[1];

        fromCombo.getItems().addAll(server.getIndexNames());
        toCombo.getItems().addAll(clusters);
        // Target names start as the source cluster's own index names; the Enter handler lets the
        // user add new ones.
        asCombo.getItems().addAll(server.getIndexNames());

        serverField.setText(server.getName());
    }

    /**
     * Return result to caller.
     *
     * @return Cluster to refresh.
     */
    @Override
    public Object result() {
        return server;
    }
}
