/*
 * Shows one page of an index type's documents in a table and lets the user page, sort, query and
 * edit them through dialogs and tasks. Actions ask for a reload by firing the refresh button.
 * clickRefresh starts a load task with the current query, page, page size and sort, then rebuilds
 * the rows from the returned Progress. Each row holds one string per type property followed by the
 * document id. Edit, remove and copy use that trailing id to find the Request in the last loaded
 * result. attach must run first, because type stays null until then and nothing loads.
 */
package app;

import app.client.TaskRunner;
import app.core.IndexType;
import app.core.Progress;
import app.core.Request;
import app.task.DocumentCreationTask;
import app.task.DocumentDeleteByQueryTask;
import app.task.DocumentDeleteTask;
import app.task.DocumentLoadTask;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;

final public class DocumentBrowser implements Dialog {
    private static final String NEWLINE = "\n";
    private static final String DOUBLE_NEWLINE = "\n\n";

    /**
     * Zero-based index of the page to load, kept between 0 and lastPage by the paging handlers.
     */
    private long page = 0;
    /**
     * Highest zero-based page index, recomputed from the total hit count after each successful
     * load.
     */
    private long lastPage = 0;
    private long pageSize = 50;
    /**
     * Header text and sort type name of the first sort column, both passed to the load task; both
     * null means no sort is requested.
     */
    private String sortColumn;
    private String sortDirection;

    private IndexType type;
    /**
     * Last loaded page, mapping document id to its Request; while it is null, edit, remove and
     * bulk remove do nothing.
     */
    private Progress result;
    private final ContextMenu contextMenu = new ContextMenu();
    @FXML
    private TableView<List<String>> tableView = new TableView<>();
    @FXML
    private TextField queryText;
    @FXML
    private Label totalLabel;
    @FXML
    private TextField pageText;
    @FXML
    private Button searchButton;
    @FXML
    private Button clearButton;
    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button removeButton;
    @FXML
    private Button refreshButton;
    @FXML
    private Button firstButton;
    @FXML
    private Button previousButton;
    @FXML
    private Button nextButton;
    @FXML
    private Button lastButton;
    @FXML
    private ComboBox<Long> pageSizeCombo = new ComboBox<>();

    public void initialize(URL location, ResourceBundle resources) {
        // Edit and remove need a selected row, and clear needs some query text.
        editButton.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
        removeButton.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
        clearButton.disableProperty().bind(queryText.textProperty().isEmpty());

        // A new page size reruns the search, which also goes back to page 0.
        pageSizeCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            pageSize = newValue;
            searchButton.fire();
        });

        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Cell selection lets the copy-fields action pick single values, while getSelectedItems
        // still yields the rows those cells belong to.
        tableView.getSelectionModel().setCellSelectionEnabled(true);

        // sorting is applied by the search request, not locally
        tableView.setSortPolicy(value -> true);
        // Only the first column in the sort order is sent, as its header text, which is the
        // property name, and ASCENDING or DESCENDING. The page index is kept, so the same page
        // reloads in the new order.
        tableView.setOnSort(event -> {
            if (event.getSource().getSortOrder().size() > 0) {
                sortColumn = event.getSource().getSortOrder().get(0).getText();
                sortDirection = event.getSource().getSortOrder().get(0).getSortType().name();
            } else {
                sortColumn = null;
                sortDirection = null;
            }
            refreshButton.fire();
        });
        final MenuItem copyFieldsItem = new MenuItem("Copy selected field(s)");
        copyFieldsItem.setOnAction(event -> {
            // A column of -1 means no cell has focus, so nothing is copied.
            if (-1 == tableView.getFocusModel().getFocusedCell().getColumn()) {
                return;
            }

            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();

            final StringBuilder buffer = new StringBuilder();
            // Each selected cell adds its displayed value on its own line, in selection order; two
            // selected cells give two lines.
            tableView.getSelectionModel().getSelectedCells().forEach(position -> {
                if (buffer.length() > 0) {
                    buffer.append(NEWLINE);
                }
                buffer.append(tableView.getColumns().get(position.getColumn()).getCellData(position.getRow()));
            });

            content.putString(buffer.toString());
            clipboard.setContent(content);
        });
        copyFieldsItem.setAccelerator(
                new KeyCodeCombination(KeyCode.C, KeyCombination.SHIFT_DOWN));
        copyFieldsItem.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull()
                .or(tableView.getFocusModel().focusedCellProperty().isNull()));
        final MenuItem copyRowsItem = new MenuItem("Copy selected document(s)");
        copyRowsItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();

            final StringBuilder buffer = new StringBuilder();
            tableView.getSelectionModel().getSelectedItems().forEach(row -> {
                if (buffer.length() > 0) {
                    buffer.append(DOUBLE_NEWLINE);
                }
                // The last cell of a row is the document id, used to fetch its Request from the
                // loaded page. Documents are separated by a blank line, the same separator the
                // paste action splits on.
                buffer.append(result.getRequests().get(row.get(row.size() - 1)).bodyJson());
            });

            content.putString(buffer.toString());
            clipboard.setContent(content);
            Dialogs.showInfo("Copied selected document(s) to clipboard");
        });
        copyRowsItem.setAccelerator(
                new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN));
        copyRowsItem.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
        final MenuItem pasteRowsItem = new MenuItem("Paste document(s)");
        pasteRowsItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();

            // Clipboard text is split on blank lines, and each block must be one JSON object; Gson
            // throws IllegalStateException when a block parses to something else, such as an
            // array.
            if (clipboard.hasString()) {
                final ArrayList<Request> batch = new ArrayList<>();
                for (final String line : clipboard.getString().split(DOUBLE_NEWLINE)) {
                    try {
                        batch.add(new Request(type, null, JsonParser.parseString(line).getAsJsonObject()));
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        // A block that fails shows an error and is left out, while the remaining
                        // blocks still go into the batch.
                        Dialogs.showError(new IllegalArgumentException("Incorrect JSON found in the clipboard. Multiple documents must be separated by empty line."));
                    }
                }

                TaskRunner.start(new DocumentCreationTask(batch) {
                    @Override
                    protected void running() {
                    }

                    @Override
                    protected void succeeded() {
                        // The task's value is the number of documents created; the page is then
                        // reloaded to show them.
                        Dialogs.showInfo("Created " + getValue() + " document(s)");
                        refreshButton.fire();
                    }

                    @Override
                    protected void failed() {
                        Dialogs.showError(getException());
                    }
                });
            }
        });
        pasteRowsItem.setAccelerator(
                new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN));
        final MenuItem addItem = new MenuItem("Add document");
        addItem.setOnAction(event -> addButton.fire());
        addItem.setAccelerator(
                new KeyCodeCombination(KeyCode.INSERT));
        final MenuItem editItem = new MenuItem("Edit document");
        editItem.setOnAction(event -> editButton.fire());
        editItem.setAccelerator(
                new KeyCodeCombination(KeyCode.ENTER));
        editItem.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
        final MenuItem removeItem = new MenuItem("Remove selected document(s)");
        removeItem.setOnAction(event -> removeButton.fire());
        removeItem.setAccelerator(
                new KeyCodeCombination(KeyCode.DELETE));
        removeItem.disableProperty().bind(tableView.getSelectionModel().selectedItemProperty().isNull());
        final MenuItem saveDocumentsAsItem = new MenuItem("Save found documents as...");
        saveDocumentsAsItem.setOnAction(event -> Dialogs.show(Action.Save, type, queryText.getText()));
        final MenuItem deleteDocumentsItem = new MenuItem("Remove found documents");
        deleteDocumentsItem.setOnAction(event -> {
            // The confirmation quotes the total hit count from the last load, so a result must
            // exist; the task then deletes by the text currently in the query field.
            if (null == result) {
                return;
            }
            if (Dialogs.confirm("Are you sure to remove " + result.getTotalHits() + " found document(s)?")) {
                TaskRunner.start(new DocumentDeleteByQueryTask(type, queryText.getText()) {
                    @Override
                    protected void running() {
                    }

                    @Override
                    protected void succeeded() {
                        Dialogs.showInfo("Removed " + getValue() + " document(s) from '" + type.getName() + "'");
                        refreshButton.fire();
                    }

                    @Override
                    protected void failed() {
                        Dialogs.showError(getException());
                    }
                });
            }
        });
        contextMenu.getItems().addAll(addItem, editItem, removeItem, deleteDocumentsItem,
                new SeparatorMenuItem(),
                copyFieldsItem, copyRowsItem, pasteRowsItem, saveDocumentsAsItem);
        tableView.setContextMenu(contextMenu);
        // A right click opens the menu at the pointer, a double left click edits the selected
        // document, and any other click closes an open menu.
        tableView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.SECONDARY && event.getClickCount() >= 1) {
                contextMenu.show(tableView, event.getScreenX(), event.getScreenY());
            } else if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() >= 2) {
                editButton.fire();
            } else if (contextMenu.isShowing()) {
                contextMenu.hide();
            }
        });
    }

    @FXML
    public void clickSearch() {
        // A new search always starts from the first page.
        page = 0;
        refreshButton.fire();
    }

    @FXML
    public void clickClear() {
        queryText.clear();
        refreshButton.fire();
    }

    @FXML
    public void clickFirst() {
        page = 0;
        refreshButton.fire();
    }

    @FXML
    public void clickPrevious() {
        // Paging is clamped to 0..lastPage, and the page reloads even when it is already at the
        // edge.
        if (page > 0) {
            page -= 1;
        }
        refreshButton.fire();
    }

    @FXML
    public void clickNext() {
        if (page < lastPage) {
            page += 1;
        }
        refreshButton.fire();
    }

    @FXML
    public void clickLast() {
        page = lastPage;
        refreshButton.fire();
    }

    @FXML
    public void hitEnter() {
        searchButton.fire();
    }

    @FXML
    public void clickRefresh() {
        // Nothing loads until attach has set the type, and result() clears it again.
        if (null == type) {
            return;
        }
        TaskRunner.start(new DocumentLoadTask(type, queryText.getText(), page, pageSize, sortColumn, sortDirection) {
            @Override
            protected void running() {
            }

            @Override
            protected void succeeded() {
                result = getValue();
                // Old rows are dropped, and rows are rebuilt in the iteration order of the
                // returned map.
                tableView.getItems().clear();
                result.getRequests().forEach((key, value) -> {
                    final List<String> row = new ArrayList<>();
                    // One cell per property of the document's type, in property order, so cell i
                    // lines up with column i from attach. A missing field becomes an empty string.
                    // A present one is the JSON text of its value, so strings keep their quotes.
                    for (int i = 0; i < value.getType().getProperties().size(); i++) {
                        if (value.getBody().has(value.getType().getProperties().get(i).getName())) {
                            row.add(value.getBody().get(value.getType().getProperties().get(i).getName()).toString());
                        } else {
                            row.add("");
                        }
                    }
                    // the document id is kept as the last cell of the row
                    row.add(key);
                    tableView.getItems().add(row);
                });
                totalLabel.setText(String.valueOf(result.getTotalHits()));
                // The page field shows the zero-based page index.
                pageText.setText(String.valueOf(page));
                // Integer division gives the last zero-based page: 120 hits at page size 50 give
                // 119 / 50 = 2, and 0 hits give -1 / 50 = 0.
                lastPage = (result.getTotalHits() - 1) / result.getPageSize();
            }

            @Override
            protected void failed() {
                Dialogs.showError(getException());
            }
        });
    }

    @FXML
    public void clickAdd() {
        if (null == type) {
            return;
        }
        // The document dialog gets a fresh Request for the type. Only a true result reloads the
        // page; null or false leave it as is.
        final Boolean success = Dialogs.show(Action.Document, new Request(type));
        if (null != success && success) {
            refreshButton.fire();
        }
    }

    @FXML
    public void clickEdit() {
        if (null == result) {
            return;
        }
        // With multiple selection this is the last selected row, and its trailing cell is the id;
        // an id missing from the loaded page opens nothing.
        final List<String> row = tableView.getSelectionModel().getSelectedItem();
        if (null != row) {
            final String id = row.get(row.size() - 1);
            if (result.getRequests().containsKey(id)) {
                final Boolean success = Dialogs.show(Action.Document, result.getRequests().get(id));
                if (null != success && success) {
                    refreshButton.fire();
                }
            }
        }
    }

    @FXML
    public void clickRemove() {
        if (null == result) {
            return;
        }
        final ArrayList<Request> batch = new ArrayList<>();
        // Each selected row maps to its Request through the trailing id cell, and the batch is
        // built before asking for confirmation.
        for (List<String> r : tableView.getSelectionModel().getSelectedItems()) {
            batch.add(result.getRequests().get(r.get(r.size() - 1)));
        }
        if (Dialogs.confirm("Are you sure to remove " + tableView.getSelectionModel().getSelectedItems().size() + " selected document(s)?")) {
            TaskRunner.start(new DocumentDeleteTask(type, batch) {
                @Override
                protected void running() {
                }

                @Override
                protected void succeeded() {
                    // On success the removed count is reported and the page reloaded; on failure
                    // the error is shown and the table stays as it was.
                    Dialogs.showInfo("Removed " + getValue() + " document(s) from '" + type.getName() + "'");
                    refreshButton.fire();
                }

                @Override
                protected void failed() {
                    Dialogs.showError(getException());
                }
            });
        }
    }

    @Override
    public void attach(Object... args) {
        // args[0] must be the IndexType; one column is added per property, and each reads the row
        // cell at its own index.
        type = (IndexType) args[0];
        // Selecting the page size changes the combo value, which triggers its listener and thereby
        // the first search.
        pageSizeCombo.getSelectionModel().select(pageSize);
        for (int i = 0; i < type.getProperties().size(); i++) {
            final TableColumn<List<String>, String> column =
                    new TableColumn<>(type.getProperties().get(i).getName());
            column.setPrefWidth(100);
            final int columnIndex = i;
            column.setCellValueFactory(
                    cellData -> {
                        final List<String> row = cellData.getValue();
                        final String field;
                        // A row shorter than the column count shows an empty cell rather than
                        // failing.
                        if (columnIndex < row.size()) {
                            field = row.get(columnIndex);
                        } else {
                            field = "";
                        }
                        return new ReadOnlyStringWrapper(field);
                    });
            tableView.getColumns().add(column);
        }
    }

    @Override
    public Object result() {
        // Clearing the type makes later refresh and add actions do nothing; the browser returns no
        // value.
        type = null;
        return null;
    }
}
