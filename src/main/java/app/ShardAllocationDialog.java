/*
 * Lets the user allocate, cancel or move one shard with respect to a node of the attached cluster.
 * attach takes the cluster and the shard, shows the shard's position, and lists the cluster's
 * tables as node choices with the shard's own preselected. Each of the three actions calls the
 * matching ElasticClient operation with the selected node. On success it reports and closes; on
 * error it shows the error and stays open.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;
import app.core.Column;
import app.core.Table;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public final class ShardAllocationDialog implements Dialog {

    private Cluster server;
    /**
     * Shard to act on; null before attach and after Escape, which makes each action return without
     * calling the cluster.
     */
    private Column shard;

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button allocateButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button moveButton;
    @FXML
    private ComboBox<Table> nodeCombo = new ComboBox<>();
    @FXML
    private TextField shardField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // All three actions need a node, so each button is disabled while none is selected.
        allocateButton.disableProperty().bind(nodeCombo.getSelectionModel().selectedItemProperty().isNull());
        cancelButton.disableProperty().bind(nodeCombo.getSelectionModel().selectedItemProperty().isNull());
        moveButton.disableProperty().bind(nodeCombo.getSelectionModel().selectedItemProperty().isNull());
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            // Clearing both fields makes result return null, which tells the caller the dialog was
            // cancelled.
            server = null;
            shard = null;
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickAllocate() {
        if (null == shard) {
            return;
        }
        try {
            Table node = nodeCombo.getSelectionModel().getSelectedItem();
            ElasticClient.allocateShard(server, shard, node);
            Dialogs.showInfo("Allocated shard '" +  shard.getPosition() + "' to node '" + node.getName() + "'");
            paneView.getScene().getWindow().hide();
        } catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @FXML
    public void clickCancel() {
        if (null == shard) {
            return;
        }
        try {
            Table node = nodeCombo.getSelectionModel().getSelectedItem();
            ElasticClient.cancelShard(server, shard, node);
            Dialogs.showInfo("Allocation of shard '" +  shard.getPosition() + "' to node '" + node.getName() + "' cancelled");
            paneView.getScene().getWindow().hide();
        } catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @FXML
    public void clickMove() {
        if (null == shard) {
            return;
        }
        try {
            Table node = nodeCombo.getSelectionModel().getSelectedItem();
            ElasticClient.moveShard(server, shard, node);
            Dialogs.showInfo("Moved shard '" +  shard.getPosition() + "' to node '" + node.getName() + "'");
            paneView.getScene().getWindow().hide();
        } catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @Override
    public void attach(Object... objects) {
        server = (Cluster) objects[0];
        shard = (Column) objects[1];
        // String concatenation turns the position, for example 3, into the text "3".
        shardField.setText("" + shard.getPosition());
        nodeCombo.getItems().addAll(server.getTables());
        // Preselects the shard's current table, which enables the buttons straight away if that
        // table is in the list.
        nodeCombo.getSelectionModel().select(shard.getTable());
    }

    @Override
    public Object result() {
        return server;
    }
}
