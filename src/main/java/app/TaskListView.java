/*
 * Lists the background tasks that TaskRunner reports as running and lets the user cancel the
 * selected one. attach registers the refresh button with TaskRunner and fills the table once;
 * result removes that registration when the view closes.
 */
package app;

import app.client.TaskRunner;
import app.task.BackgroundTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class TaskListView implements Dialog {

    @FXML
    private TableView<BackgroundTask> tableView = new TableView<>();
    @FXML
    private Button stopButton;
    @FXML
    private Button refreshButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Stop stays disabled until a row is selected.
        stopButton.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            tableView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickRefresh() {
        // The table shows a snapshot; tasks that start or finish later appear only after another
        // refresh.
        tableView.getItems().clear();
        tableView.getItems().addAll(FXCollections.observableList(TaskRunner.getRunningTasks()));
    }

    @FXML
    public void clickStop() {
        TaskRunner.cancelTask(tableView.getSelectionModel().getSelectedItem());
    }

    @Override
    public void attach(Object... objects) {
        TaskRunner.setFinishButton(refreshButton);
        // Firing the button runs clickRefresh, which gives the first snapshot.
        refreshButton.fire();
    }

    @Override
    public Object result() {
        TaskRunner.clearFinishButton();
        return null;
    }
}
