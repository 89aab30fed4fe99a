/*
 * Tests the documents tab of the index notes against the local node. Once, it connects, recreates
 * notes with a keyword title and an integer pages field, refreshes the tree and opens the tab
 * through the Show documents menu item. Before each test, it waits for pending loads, replaces all
 * documents with twelve notes whose keys and pages run from 1 to 12, and searches until the tab
 * shows all of them. The cases cover paging, server-side sorting and searching, adding, editing,
 * removing, copying, pasting, and the save dialog. Each step that starts a load waits until
 * TaskRunner has no running task before the next step.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.TaskRunner;
import app.core.HttpMethod;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DocumentsTest {

    private static TitledPane pane;
    private static Node tab;
    private static TableView<List<String>> table;

    @BeforeAll
    static void openTab() throws Exception {
        pane = Fx.startConnected();
        TreeView<Object> types = (TreeView<Object>) pane.lookup("#typesView");
        Fx.es(HttpMethod.DELETE, "/notes?ignore_unavailable=true", null);
        // A keyword title makes title:note-3 match exactly one note, and an integer pages field
        // makes pages:>=10 a numeric range and the sort numeric.
        Fx.es(HttpMethod.PUT, "/notes?include_type_name=true", "{\"mappings\": {\"_doc\": {\"properties\": {\"title\": {\"type\": \"keyword\"}, \"pages\": {\"type\": \"integer\"}}}}}");
        Fx.press(pane, "refreshButton");
        // The refresh runs in the background, so notes is selected only once the tree lists it.
        Fx.waitFor(() -> types.getRoot().getChildren().stream().anyMatch(item -> "notes".equals(item.getValue())));
        Fx.select(types, "notes");
        Fx.contextMenu(types, "Show documents");
        TabPane tabs = (TabPane) pane.getScene().lookup("#tabs");
        // The tab is found by its title, notes, and the test keeps its content node.
        tab = Fx.waitFor(() -> tabs.getTabs().stream().filter(t -> "notes".equals(t.getText())).findFirst().orElse(null)).getContent();
        table = (TableView<List<String>>) tab.lookup("#tableView");
    }

    @BeforeEach
    void twelveNotes() throws Exception {
        // Waiting first keeps a load left over from the last test from landing after the reset
        // below.
        loaded();
        // refresh=true makes the deletion visible to the next search at once.
        Fx.es(HttpMethod.POST, "/notes/_delete_by_query?refresh=true", "{\"query\": {\"match_all\": {}}}");
        StringBuilder bulk = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Each note adds two lines to the bulk body; for i = 3 they are {"index": {"_id":
            // "3"}} and {"title": "note-3", "pages": 3}.
            bulk.append("{\"index\": {\"_id\": \"").append(i).append("\"}}\n{\"title\": \"note-").append(i).append("\", \"pages\": ").append(i).append("}\n");
        }
        // The bulk API needs a newline after the last line, which the loop's trailing \n gives.
        Fx.es(HttpMethod.POST, "/notes/_doc/_bulk?refresh=true", bulk.toString());
        Fx.run(() -> {
            ((TextField) tab.lookup("#queryText")).clear();
            // The query and rows are cleared, so the wait below can only be met by the new
            // search's twelve rows.
            table.getItems().clear();
        });
        press("searchButton");
        Fx.waitFor(() -> "12".equals(((Label) tab.lookup("#totalLabel")).getText()) && table.getItems().size() == 12);
    }

    @Test
    void tabPagesSearchesAndSortsOnTheServer() throws Exception {
        // The columns come out as pages then title, not in the order of the mapping.
        assertEquals("[pages, title]", Fx.call(() -> table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList()).toString()));
        load(() -> ((ComboBox<Long>) tab.lookup("#pageSizeCombo")).setValue(10L));
        Fx.waitFor(() -> table.getItems().size() == 10);
        press("lastButton");
        // With ten rows per page, twelve notes fill page 0 and leave 2 for page 1, the last page;
        // page numbers count from 0.
        Fx.waitFor(() -> table.getItems().size() == 2 && "1".equals(((TextField) tab.lookup("#pageText")).getText()));
        press("nextButton");
        press("previousButton");
        // Next on the last page goes no further, so the following previous lands on page 0.
        Fx.waitFor(() -> table.getItems().size() == 10 && "0".equals(((TextField) tab.lookup("#pageText")).getText()));

        load(() -> {
            TableColumn<List<String>, ?> pages = table.getColumns().get(0);
            pages.setSortType(TableColumn.SortType.DESCENDING);
            table.getSortOrder().setAll(List.of(pages));
        });
        // The sort is numeric: note 12 comes first, where a text sort would put "9" first.
        Fx.waitFor(() -> "12".equals(table.getItems().get(0).get(0)));
        load(() -> table.getSortOrder().clear());

        Fx.run(() -> ((TextField) tab.lookup("#queryText")).setText("title:note-3"));
        press("searchButton");
        // The keyword field matches title:note-3 only, so the total is 1.
        Fx.waitFor(() -> "1".equals(((Label) tab.lookup("#totalLabel")).getText()));
        press("clearButton");
        Fx.waitFor(() -> "12".equals(((Label) tab.lookup("#totalLabel")).getText()));

        // a new page size starts again at the first page
        press("lastButton");
        Fx.waitFor(() -> table.getItems().size() == 2);
        load(() -> ((ComboBox<Long>) tab.lookup("#pageSizeCombo")).setValue(50L));
        // Page size 50 holds all twelve notes, and the page number is back at 0.
        Fx.waitFor(() -> table.getItems().size() == 12 && "0".equals(((TextField) tab.lookup("#pageText")).getText()));
    }

    @Test
    void documentsAreAddedWithOrWithoutKeyAndEdited() throws Exception {
        press("addButton");
        Stage add = Fx.window("Document");
        Fx.fill(add, "jsonView", "{\"title\": \"keyless\"}");
        Fx.press(add.getScene().getRoot(), "saveButton");
        press("addButton");
        // a key typed and cleared again leaves the document without a key
        Stage cleared = Fx.window("Document");
        Fx.fill(cleared, "keyField", "");
        Fx.fill(cleared, "jsonView", "{\"title\": \"keyless\"}");
        Fx.press(cleared.getScene().getRoot(), "saveButton");
        press("addButton");
        Stage keyed = Fx.window("Document");
        Fx.fill(keyed, "keyField", "k1");
        Fx.fill(keyed, "jsonView", "{\"title\": \"keyed\", \"pages\": 1}");
        Fx.press(keyed.getScene().getRoot(), "saveButton");
        // The three saves add to the twelve notes: 12 + 3 = 15.
        Fx.waitFor(() -> "15".equals(((Label) tab.lookup("#totalLabel")).getText()));
        // Both keyless saves made separate documents.
        assertTrue(Fx.es(HttpMethod.GET, "/notes/_count?q=title:keyless", null).contains("\"count\":2"));

        // Element 2 of a row holds the document's key, after pages and title.
        Fx.run(() -> table.getSelectionModel().select(table.getItems().stream().filter(row -> "k1".equals(row.get(2))).findFirst().orElseThrow()));
        // Enter on the table opens the Document window for the selected row; Fx.later does not
        // wait for that modal window.
        Fx.later(() -> table.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        Stage edit = Fx.window("Document");
        assertEquals("k1", Fx.call(() -> ((TextField) Fx.find(edit, "keyField")).getText()));
        Fx.fill(edit, "jsonView", "{\"title\": ");
        // While the JSON is incomplete, the Save button stays disabled.
        assertTrue(Fx.find(edit, "saveButton").isDisabled());
        Fx.fill(edit, "jsonView", "{\"title\": \"edited\", \"pages\": 2}");
        // The KeyEvent flags are shift, control, alt, meta, so this sends Ctrl+S, which saves like
        // the button.
        Fx.later(() -> edit.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, false, false)));
        // The save runs in the background, so the test polls the node until the new title is
        // there.
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/notes/_doc/k1", null).contains("\"edited\""));
    }

    @Test
    void selectedAndFoundDocumentsAreRemoved() throws Exception {
        Fx.run(() -> {
            table.getSelectionModel().clearSelection();
            // Selects the rows keyed 1 and 2.
            table.getItems().stream().filter(row -> List.of("1", "2").contains(row.get(2))).forEach(table.getSelectionModel()::select);
        });
        press("removeButton");
        // Answering YES removes both: 12 - 2 = 10.
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Are you sure to remove 2 selected document(s)?"));
        Fx.waitFor(() -> "10".equals(((Label) tab.lookup("#totalLabel")).getText()));

        Fx.run(() -> ((TextField) tab.lookup("#queryText")).setText("pages:>=10"));
        press("searchButton");
        // pages:>=10 finds the notes 10, 11 and 12.
        Fx.waitFor(() -> "3".equals(((Label) tab.lookup("#totalLabel")).getText()));
        Fx.contextMenu(table, "Remove found documents");
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Are you sure to remove 3 found document(s)?"));
        // Removing the 3 found notes leaves 10 - 3 = 7.
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/notes/_count", null).contains("\"count\":7"));
        // The >= in the query is URL-encoded as %3E%3D.
        assertTrue(Fx.es(HttpMethod.GET, "/notes/_count?q=pages:%3E%3D10", null).contains("\"count\":0"));
    }

    @Test
    void clipboardCopiesFieldsAndDocumentsAndPastesDocuments() throws Exception {
        Fx.run(() -> {
            table.getSelectionModel().clearSelection();
            int row = table.getItems().indexOf(table.getItems().stream().filter(r -> "3".equals(r.get(2))).findFirst().orElseThrow());
            table.getSelectionModel().select(row, table.getColumns().get(1));
            // Selects and focuses only the title cell of the row keyed 3.
            table.getFocusModel().focus(row, table.getColumns().get(1));
        });
        Fx.contextMenu(table, "Copy selected field(s)");
        // A copied field is a JSON value, so the text keeps its quotes: "note-3".
        Fx.waitFor(() -> "\"note-3\"".equals(Clipboard.getSystemClipboard().getString()));
        Fx.contextMenu(table, "Copy selected document(s)");
        // A copied document is its source, pretty-printed with two-space indent and fields in
        // indexed order.
        Fx.waitFor(() -> "{\n  \"title\": \"note-3\",\n  \"pages\": 3\n}".equals(Clipboard.getSystemClipboard().getString()));

        // The pasted text holds two documents separated by a blank line, and each becomes its own
        // document.
        Fx.run(() -> Clipboard.getSystemClipboard().setContent(Map.of(javafx.scene.input.DataFormat.PLAIN_TEXT, "{\"title\": \"pasted\"}\n\n{\"title\": \"pasted\"}")));
        Fx.contextMenu(table, "Paste document(s)");
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/notes/_count?q=title:pasted", null).contains("\"count\":2"));
        Fx.run(() -> Clipboard.getSystemClipboard().setContent(Map.of(javafx.scene.input.DataFormat.PLAIN_TEXT, "not json")));
        Fx.contextMenu(table, "Paste document(s)");
        // Text that is not JSON ends in an error alert and adds nothing.
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Incorrect JSON found in the clipboard"));

        Fx.run(() -> ((TextField) tab.lookup("#queryText")).setText("pages:3"));
        Fx.contextMenu(table, "Save found documents as...");
        Stage save = Fx.window("Save documents");
        // The save dialog comes up with the tab's index and type already chosen.
        assertEquals("notes _doc", Fx.call(() -> ((ComboBox<?>) Fx.find(save, "indexCombo")).getValue() + " " + ((ComboBox<?>) Fx.find(save, "typeCombo")).getValue()));
        Fx.run(save::hide);
    }

    /** Fires a button of the tab, then waits until the loads it started have finished. */
    private static void press(String id) throws Exception {
        // Fx.later keeps the test from blocking on a modal window, such as the confirmation that
        // the remove button opens.
        Fx.later(() -> ((Button) tab.lookup("#" + id)).fire());
        loaded();
    }

    /** Runs a step of the tab, then waits until the loads it started have finished. */
    private static void load(Runnable step) throws Exception {
        Fx.run(step);
        loaded();
    }

    /** Waits until no load of the tab is under way, so that no earlier answer lands after the next step. */
    private static void loaded() throws Exception {
        // TaskRunner's list of running tasks is shared by the whole program, so the wait also
        // covers loads started outside the tab.
        Fx.waitFor(() -> TaskRunner.getRunningTasks().isEmpty());
    }
}
