/*
 * Runs the main window. Open connections are kept in a map keyed by Cluster id, and each one has
 * an accordion pane. Toolbar and menu actions open dialogs for the connection whose pane is
 * expanded. Connecting goes through dialogs for connection, proxy and host details; a ConnectTask
 * then adds the map entry, the pane and its controller. Disconnecting removes the matching tabs,
 * the map entry and the pane. attach starts an update check and a license check, and the licensed
 * flag set by that check gates proxy and parallel connections.
 */
package app;

import app.client.ElasticClient;
import app.client.RemoteLogger;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Cluster;
import app.task.ConnectTask;
import app.task.LicenseCheckTask;
import app.task.UpdateCheckTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;

/**
 * Controller for the main window
 */

public final class MainController implements Dialog {

    /**
     * Keyed by Cluster id, which is also set as the id of the connection's accordion pane and
     * compared with tab ids. This shared id is how the expanded pane is mapped back to its
     * Cluster.
     */
    private final ConcurrentHashMap<String, Cluster> connections = new ConcurrentHashMap<>();

    @FXML
    private ProgressBar progress;
    @FXML
    private TextArea logs;
    @FXML
    private MenuItem connectMenu;
    @FXML
    private MenuItem disconnectMenu;
    @FXML
    private TabPane tabs;
    @FXML
    private Menu exportMenu;
    @FXML
    private Menu importMenu;
    @FXML
    private Button dumpButton;
    @FXML
    private Button restoreButton;
    @FXML
    private Button copyButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button databaseButton;
    @FXML
    private Button aboutButton;
    @FXML
    private Button connectButton;
    @FXML
    private MenuItem statsMenu;
    @FXML
    private Button statsButton;
    @FXML
    private MenuItem consoleMenu;
    @FXML
    private MenuItem quitMenu;
    @FXML
    private Button consoleButton;
    @FXML
    private Accordion accordionView;
    @FXML
    private Button tasksButton;

    /**
     * Starts false and is set only by the background license check, so connects made before that
     * check finishes count as unlicensed.
     */
    private boolean licensed = false;

    public void initialize(URL location, ResourceBundle resources) {
        // attach the log area to the logger
        RemoteLogger.getInstance().setArea(logs);
        // set up progress bar handler for TaskRunner
        TaskRunner.setProgressBar(progress);
        // disable connection-specific actions while no connection pane is expanded
        exportMenu.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        importMenu.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        dumpButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        restoreButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        copyButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        disconnectMenu.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        statsMenu.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        statsButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        consoleMenu.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        consoleButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        saveButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        databaseButton.disableProperty().bind(accordionView.expandedPaneProperty().isNull());
        // keep the caret position when the log text changes
        logs.textProperty().addListener((observable, oldValue, newValue) -> {
            logs.positionCaret(logs.caretPositionProperty().get());
        });
    }

    @Override
    public void attach(Object... args) {
        // check whether a newer version is available
        TaskRunner.start(new UpdateCheckTask() {

            @Override
            protected void succeeded() {
                // Only a newer version is logged; a failed update check is ignored.
                if (Dialogs.isNewerVersion(Dialogs.APP_VERSION, getValue())) {
                    RemoteLogger.getInstance().appendLine("New " + Dialogs.APP_NAME + " v" + getValue() + " is available for download.");
                }
            }

            @Override
            protected void running() {
                // NOP
            }

            @Override
            protected void failed() {
                // NOP
            }
        });
        // validate an existing license file, or ask to accept the license; quit when declined
        if (!checkLicense()) {
            // Declining the license closes the application through the quit menu item's action.
            quitMenu.fire();
        }
    }

    @Override
    public Object result() {
        return null;
    }

    @FXML
    public void clickConnect() {
        try {
            Cluster cluster = Dialogs.show(Action.Connections);
            // proxy connections need a commercial license
            if (null != cluster && null != cluster.getProxy() && !cluster.getProxy().isEmpty() && !licensed) {
                throw new SearchException("Proxy connections require Commercial License");
            }
            // ask for additional proxy server details
            while (null != cluster && cluster.isProxyOnly()) {
                cluster = Dialogs.show(Action.Proxy, cluster);
            }
            // ask for additional auth details
            while (null != cluster && ElasticClient.isUnauthorized(cluster)) {
                cluster = Dialogs.show(Action.Host, cluster);
            }
            if (null != cluster) {
                // With one connection open and no license, a second connect is refused. The size
                // is read before succeeded adds the new entry.
                if (connections.size() > 0 && !licensed) {
                    throw new SearchException("Parallel connections require Commercial License");
                }
                TaskRunner.start(new ConnectTask(cluster) {

                    @Override
                    protected void succeeded() {
                        Dialogs.showInfo("Connected to " + getValue().toString()
                                + " ElasticSearch v" + getValue().getVersion());
                        Cluster connected = getValue();
                        // Registered under its id before the pane is built, so a later disconnect
                        // can find it through the pane id.
                        connections.put(connected.getId(), connected);
                        try {
                            FXMLLoader loader = Action.Indices.loader();
                            // The root of the Indices view must have a TitledPane as its first
                            // child; that pane becomes the accordion entry.
                            TitledPane pane = (TitledPane) ((Parent)loader.load()).getChildrenUnmodifiable().get(0);
                            pane.setText(connected.toString());
                            pane.setId(connected.getId());
                            accordionView.getPanes().add(pane);
                            pane.setExpanded(true);
                            Dialog controller = loader.getController();
                            // The indices controller receives the connected Cluster and the shared
                            // tab pane.
                            controller.attach(connected, tabs);
                        } catch (IOException e) {
                            Dialogs.showError(e);
                        }
                    }

                    @Override
                    protected void failed() {
                        Dialogs.showError(getException());
                    }

                    @Override
                    protected void running() {
                        // NOP
                    }
                });
            }
        } catch (SearchException e) {
            Dialogs.showError(e);
        }
    }

    @FXML
    public void clickDisconnect() {
        // Does nothing when no pane is expanded.
        if (null != accordionView.getExpandedPane()) {
            Cluster cluster = connections.get(accordionView.getExpandedPane().getId());
            ArrayList<Tab> tabsToClose = new ArrayList<>();
            tabs.getTabs().forEach(tab -> {
                // Tabs belong to a connection when their id equals the Cluster id. Collecting them
                // first keeps the tab list unchanged while forEach walks it.
                if (tab.getId().equals(cluster.getId())) {
                    tabsToClose.add(tab);
                }
            });
            tabs.getTabs().removeAll(tabsToClose);
            connections.remove(cluster.getId());
            // The Cluster is disconnected after its tabs and map entry are gone; the pane is
            // removed last, while it is still the expanded pane.
            cluster.disconnect();
            accordionView.getPanes().remove(accordionView.getExpandedPane());
            Dialogs.showInfo("Disconnected from " + cluster);
        }
    }

    @FXML
    public void clickDump() {
        Dialogs.show(Action.Dump, getSelectedConnection());
    }

    @FXML
    public void clickSaveAs() {
        Dialogs.show(Action.Save, getSelectedConnection());
    }

    @FXML
    public void clickRestore() {
        Dialogs.show(Action.Restore, getSelectedConnection());
    }

    @FXML
    public void clickImportFromDb() {
        Dialogs.show(Action.Database, getSelectedConnection());
    }

    @FXML
    public void clickCopyToServer() {
        // Besides the source connection, the Copy dialog gets a new list of all open connections.
        Dialogs.show(Action.Copy, getSelectedConnection(), new ArrayList<>(connections.values()));
    }

    @FXML
    public void clickQuit() {
        Platform.exit();
    }

    @FXML
    public void clickAbout() {
        Dialogs.show(Action.About);
    }

    @FXML
    public void clickFeedback() {
        Dialogs.show(Action.Feedback);
    }

    @FXML
    public void clickLicense() {
        Dialogs.show(Action.License);
    }

    @FXML
    public void clickStats() {
        if (null != accordionView.getExpandedPane()) {
            // Stats checks for an expanded pane itself, on top of its disabled binding.
            Dialogs.show(Action.Stats, getSelectedConnection());
        }
    }

    @FXML
    public void clickConsole() {
        Dialogs.show(Action.Console, getSelectedConnection());
    }

    @FXML
    public void clickTasks() {
        Dialogs.show(Action.Tasks);
    }

    private Cluster getSelectedConnection() {
        // Needs an expanded pane, because getId is called on it directly. The bindings in
        // initialize disable most callers while no pane is expanded.
        return connections.get(accordionView.getExpandedPane().getId());
    }

    private boolean checkLicense() {
        Path licenseFile = Paths.get("license");
        // An existing license file means the license was accepted earlier. Its key is checked in
        // the background and the method returns true at once.
        if (Files.exists(licenseFile, LinkOption.NOFOLLOW_LINKS)) {
            // check if valid license
            try (DataInputStream in = new DataInputStream(new FileInputStream("license"))) {
                // Only the first UTF string of the file is checked. A file created by acceptance
                // alone is empty, so readUTF fails, no check starts and licensed stays false.
                TaskRunner.start(new LicenseCheckTask(in.readUTF(), Dialogs.APP_VERSION) {

                    @Override
                    protected void succeeded() {
                        licensed = getValue().isAccepted();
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
            } catch (IOException e) {
                // NOP
            }
            // Returns true whether or not the stored key is valid; validity affects only the
            // licensed flag.
            return true;
        } else {
            // license not found, ask for acceptance
            try {
                StringBuilder builder = new StringBuilder();
                // The LICENSE text is read from the classpath root and shown in a read-only,
                // wrapping text area inside a Yes/No confirmation.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/LICENSE")))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append('\n');
                    }
                }
                final TextArea text = new TextArea(builder.toString());
                text.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0;");
                text.setEditable(false);
                text.setDisable(false);
                text.setWrapText(true);
                text.setMaxWidth(Double.MAX_VALUE);
                text.setMaxHeight(Double.MAX_VALUE);

                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.getButtonTypes().clear();
                alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
                alert.getDialogPane().setContent(text);
                Optional<ButtonType> option = alert.showAndWait();
                // Closing the alert without choosing a button counts as No. Yes creates an empty
                // license file, so the prompt is skipped on later starts.
                if (option.orElse(ButtonType.NO) == ButtonType.YES) {
                    Files.createFile(licenseFile);
                    return true;
                }
            } catch (IOException e) {
                // If reading the text or creating the file fails, the message is shown and false
                // is returned, so attach quits.
                Dialogs.showInfo(e.getMessage());
            }
        }
        return false;
    }
}
