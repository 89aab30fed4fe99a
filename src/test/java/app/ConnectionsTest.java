/*
 * Exercises the Connections window end to end. It adds two rows, removes one, edits every column
 * of the row that is left, including the check box for self-signed certificates, and closes the
 * window. A fresh window then reads the settings file back and must show the same values. Removing
 * that row and closing leaves an empty JSON list in the file. The helpers find the cell of row 0
 * by column id and commit an edit with Enter.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.Cluster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ConnectionsTest {

    private final Path settings = Paths.get("settings");

    @Test
    void connectionsAreAddedEditedSavedReadBackAndRemoved() throws Exception {
        // Removing the settings file first keeps connections saved by earlier runs from shifting
        // what row 0 holds.
        Files.deleteIfExists(settings);
        Stage window = open();
        Fx.run(() -> ((Button) Fx.find(window, "addButton")).fire());
        Fx.run(() -> ((Button) Fx.find(window, "addButton")).fire());
        TableView<Cluster> table = Fx.find(window, "table");
        edit(table, "name", "removed");
        Fx.run(() -> {
            table.getSelectionModel().select(0);
            ((Button) Fx.find(window, "removeButton")).fire();
        });
        // the cell of the removed connection now edits the next one, with that one's text
        TableCell<Cluster, ?> name = Fx.waitFor(() -> cell(table, "name"));
        Fx.run(() -> table.edit(0, name.getTableColumn()));
        // The row left after the removal carries the default name localhost.
        assertEquals("localhost", Fx.call(() -> ((TextField) name.getGraphic()).getText()));
        edit(table, "name", "books");
        edit(table, "host", "http://localhost:9201");
        edit(table, "batchSize", "10");
        // a size that is not positive is not taken, and the cell shows the size kept
        edit(table, "batchSize", "-5");
        assertEquals("10", Fx.call(() -> cell(table, "batchSize").getText()));
        edit(table, "timeout", "3");
        edit(table, "proxy", "ssh://localhost:22");
        CheckBox trust = Fx.waitFor(() -> (CheckBox) cell(table, "trustSelfSigned").getGraphic());
        Fx.run(() -> {
            // Focus moves onto the check box for the click and then back to the table, as a user's
            // click would move it.
            trust.requestFocus();
            trust.fire();
            table.requestFocus();
        });
        // The values are read back through a new window once this one is hidden.
        Fx.run(() -> window.hide());

        Stage again = open();
        TableView<Cluster> reread = Fx.find(again, "table");
        Cluster cluster = Fx.call(() -> reread.getItems().get(0));
        // All six values survive saving and reading back, with the batch size and timeout returned
        // as numbers, 10 and 3.
        assertEquals(List.of("books", "http://localhost:9201", 10, 3, "ssh://localhost:22", true),
                List.of(cluster.getName(), cluster.getHost(), cluster.getBatchSize(), cluster.getTimeout(),
                        cluster.getProxy(), cluster.getTrustSelfSigned()));
        Fx.run(() -> {
            reread.getSelectionModel().select(0);
            ((Button) Fx.find(again, "removeButton")).fire();
            again.hide();
        });
        // With its last connection removed, the settings file holds an empty JSON list.
        assertEquals("[]", Files.readString(settings));
    }

    private Stage open() throws Exception {
        // Fx.later does not wait for the modal Connections window, so the test can go on to look
        // for it.
        Fx.later(() -> Dialogs.show(Action.Connections));
        return Fx.window("Connections");
    }

    @SuppressWarnings("unchecked")
    private TableCell<Cluster, ?> cell(TableView<Cluster> table, String column) {
        // Returns null while row 0 has no rendered cell for the column, which lets Fx.waitFor try
        // again.
        return (TableCell<Cluster, ?>) table.lookupAll(".table-cell").stream()
                .filter(node -> ((TableCell<Cluster, ?>) node).getIndex() == 0
                        && column.equals(((TableCell<Cluster, ?>) node).getTableColumn().getId()))
                .findFirst().orElse(null);
    }

    private void edit(TableView<Cluster> table, String column, String text) throws Exception {
        TableCell<Cluster, ?> cell = Fx.waitFor(() -> cell(table, column));
        Fx.run(() -> table.edit(0, cell.getTableColumn()));
        // The cell shows a TextField as its graphic only once editing has started, so the test
        // waits for it.
        TextField field = Fx.waitFor(() -> (TextField) cell.getGraphic());
        Fx.run(() -> {
            field.setText(text);
            // The new text is committed by firing Enter as a KEY_RELEASED event on the field.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }
}
