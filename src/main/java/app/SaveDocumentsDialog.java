/*
 * Exports the documents of one index type to a file the user picks, as CSV or JSON, limited to the
 * fields ticked in a checkbox list and to an optional query. attach starts either from a given
 * IndexType, preselecting its index and type, or from a Cluster, filling only the index list.
 * Listeners added in attach then keep the type list and the field checkboxes in step with the
 * index and type combos. clickSave picks the file, starts the matching export task in the
 * background and closes the dialog.
 */
package app;

import app.client.TaskRunner;
import app.core.Cluster;
import app.core.IndexType;
import app.task.CsvExportTask;
import app.task.JsonExportTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

public final class SaveDocumentsDialog implements Dialog {

    private Cluster server;
    /**
     * Query passed as the optional second attach argument; it stays null when only one argument is
     * given and is handed to the export task as is.
     */
    private String query;

    private enum Format {
        CSV, JSON;

        /**
         * Every constant, in declaration order, fills the formats combo.
         */
        public static Format[] getAll() {
            return values().clone();
        }

        /**
         * Accepts only an exact constant name such as "CSV"; Enum.valueOf throws
         * IllegalArgumentException for anything else, including "csv".
         */
        public static Format parse(String format) {
            return Enum.valueOf(Format.class, format);
        }
    }

    @FXML
    private AnchorPane paneView;
    @FXML
    private Button saveButton;
    @FXML
    private Button selectAllButton;
    @FXML
    private Button selectNoneButton;
    @FXML
    private TextField serverField;
    @FXML
    private ComboBox<String> indexCombo = new ComboBox<>();
    @FXML
    private ComboBox<IndexType> typeCombo = new ComboBox<>();
    @FXML
    private ComboBox<Format> formatsCombo = new ComboBox<>();
    @FXML
    private FlowPane checkboxView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        saveButton.disableProperty().bind(formatsCombo.getSelectionModel().selectedItemProperty().isNull());
        // Save is enabled only while an index, a type and a format are all selected.
        saveButton.disableProperty().bind(indexCombo.getSelectionModel().selectedItemProperty().isNull()
                .or(typeCombo.getSelectionModel().selectedItemProperty().isNull())
                .or(formatsCombo.getSelectionModel().selectedItemProperty().isNull()));
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.isControlDown() && event.getCode().equals(KeyCode.E)) {
            saveButton.fire();
        }
        else if (event.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @FXML
    public void clickSave() {
        if (null == typeCombo.getSelectionModel().getSelectedItem()) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save documents as");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files", "*.json"));
        File dest = fileChooser.showSaveDialog(paneView.getScene().getWindow());
        if (null != dest) {
            // Any format other than JSON, which here means CSV, goes to the CSV exporter; the file
            // filters do not force a matching extension onto the chosen name.
            if (formatsCombo.getSelectionModel().getSelectedItem().equals(Format.JSON)) {
                // selectedFields is read at this moment, so ticking boxes afterwards does not
                // change the running export.
                TaskRunner.start(new JsonExportTask(typeCombo.getSelectionModel().getSelectedItem(), dest.getPath(), query, selectedFields()){

                    @Override
                    protected void succeeded() {
                        Dialogs.showInfo(getName() + " finished: " + getValue() + " document(s)");
                    }

                    @Override
                    protected void failed() {
                        Dialogs.showError(getException());
                    }

                    @Override
                    protected void running() {
                        Dialogs.showInfo(getName() + " started");
                    }
                });
            }
            else {
                TaskRunner.start(new CsvExportTask(typeCombo.getSelectionModel().getSelectedItem(), dest.getPath(), query, selectedFields()){

                    @Override
                    protected void succeeded() {
                        Dialogs.showInfo(getName() + " finished: " + getValue() + " document(s)");
                    }

                    @Override
                    protected void failed() {
                        Dialogs.showError(getException());
                    }

                    @Override
                    protected void running() {
                        Dialogs.showInfo(getName() + " started");
                    }
                });
            }
        }
        // The window closes whether a file was chosen or the chooser was cancelled.
        paneView.getScene().getWindow().hide();
    }

    @FXML
    public void clickSelectAll() {
        // Every child is cast to CheckBox, which holds because showFields adds nothing else to
        // this pane.
        checkboxView.getChildren().forEach(node -> {
            ((CheckBox) node).setSelected(true);
        });
    }

    @FXML
    public void clickSelectNone() {
        checkboxView.getChildren().forEach(node -> {
            ((CheckBox) node).setSelected(false);
        });
    }

    @Override
    public void attach(Object... objects) {
        // An IndexType argument opens with its index, that index's types and its fields already
        // selected; a Cluster argument shows only the index list.
        if (objects[0] instanceof IndexType) {
            IndexType docType = (IndexType) objects[0];
            server = docType.getIndex().getCluster();
            indexCombo.getItems().addAll(server.getIndexNames());
            typeCombo.getItems().addAll(server.findIndex(docType.getIndex().getName()).getTypes());
            indexCombo.getSelectionModel().select(docType.getIndex().getName());
            typeCombo.getSelectionModel().select(docType);
            showFields(docType);
        }
        else {
            server = (Cluster) objects[0];
            indexCombo.getItems().addAll(server.getIndexNames());
        }
        // Registered after the initial selections above, so those do not trigger it. Changing the
        // index empties the type list and refills it only when findIndex knows the new name; a
        // name with no match leaves the type list empty.
        indexCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            typeCombo.getItems().clear();
            if (null != server.findIndex(newValue)) {
                typeCombo.getItems().addAll(server.findIndex(newValue).getTypes());
            }
        });
        // Picking a type rebuilds the checkboxes; a cleared type (null) leaves the pane empty
        // through showFields.
        typeCombo.valueProperty().addListener((observable, oldValue, newValue) -> showFields(newValue));
        formatsCombo.getItems().addAll(Format.getAll());
        serverField.setText(server.getName());
        if (objects.length > 1) {
            query = (String) objects[1];
        }
    }

    @Override
    public Object result() {
        return server;
    }

    /**
     * Rebuilds the field list for one type, with one checkbox per property name. Every box starts
     * ticked and has two states only. Mnemonic parsing is off so that an underscore in a property
     * name is shown literally rather than read as a shortcut marker.
     */
    private void showFields(IndexType docType) {
        checkboxView.getChildren().clear();
        if (null == docType) {
            return;
        }
        docType.getPropertyNames().forEach(property -> {
            CheckBox checkbox = new CheckBox(property);
            checkbox.setMnemonicParsing(false);
            checkbox.setSelected(true);
            checkbox.setAllowIndeterminate(false);
            checkboxView.getChildren().add(checkbox);
        });
    }

    /**
     * Collects the text of ticked checkboxes in display order; with nothing ticked the list is
     * empty and is still passed to the export task.
     */
    private ArrayList<String> selectedFields() {
        ArrayList<String> list = new ArrayList<>();
        checkboxView.getChildren().forEach(node -> {
            if (((CheckBox) node).isSelected()) {
                list.add(((CheckBox) node).getText());
            }
        });
        return list;
    }
}
