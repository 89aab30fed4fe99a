/*
 * Runs end-to-end scenarios through the index management pane of a connected application against
 * an Elasticsearch node. The scenarios cover creating and editing index settings, type mappings,
 * adding and renaming aliases, confirmed removal, clearing, schema copying, cloning and shard
 * allocation. The pane and the two tree views are resolved once in connect and shared by every
 * test. The node's indices are shared too, so each test works on its own index names. The tests
 * that switch to the alias view fire typeButton again before they end. The private helpers read
 * the tree views, so each wait compares against what the pane itself lists.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.HttpMethod;
import app.core.IndexType;
import app.core.Table;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexManagementTest {

    /**
     * Connected pane that the tree views and the pane's buttons are looked up from.
     */
    private static TitledPane pane;
    /**
     * Root children are index items, and each index item's children are its types; typeItem reads
     * the first of them.
     */
    private static TreeView<Object> types;
    /**
     * Root children are index items, and each index item's children are its aliases, as aliasNames
     * reads them.
     */
    private static TreeView<Object> aliases;

    @BeforeAll
    static void connect() throws Exception {
        // The path names every index that the tests in this class create (shop* covers shop-a,
        // shop-b, shop-src and shop-copy), and ignore_unavailable=true keeps the delete from
        // failing when some of them are absent.
        Fx.es(HttpMethod.DELETE, "/catalog,library,shop*,shelves,racks,stock?ignore_unavailable=true", null);
        pane = Fx.startConnected();
        // The lookup returns a plain Node, so the unchecked cast relies on the view with this id
        // holding Object values.
        types = (TreeView<Object>) pane.lookup("#typesView");
        aliases = (TreeView<Object>) pane.lookup("#aliasesView");
    }

    @Test
    void newIndexIsCreatedAndItsSettingsEdited() throws Exception {
        Fx.press(pane, "newButton");
        Stage dialog = Fx.window("Index settings");
        Fx.fill(dialog, "nameField", "catalog");
        // A truncated object is not a valid schema, so saving must stay disabled until the JSON is
        // complete.
        Fx.fill(dialog, "jsonView", "{\"settings\": ");
        assertTrue(Fx.find(dialog, "saveButton").isDisabled());
        Fx.fill(dialog, "jsonView", "{\"settings\": {\"index\": {\"number_of_shards\": 2}}, \"mappings\": {}}");
        Fx.fill(dialog, "replicasField", "1");
        Fx.press(dialog.getScene().getRoot(), "saveButton");
        Fx.waitFor(() -> indexNames().contains("catalog"));
        assertTrue(Fx.es(HttpMethod.GET, "/catalog/_settings", null).contains("\"number_of_shards\":\"2\",\"number_of_replicas\":\"1\""));

        Fx.select(types, "catalog");
        Fx.press(pane, "editButton");
        Stage edit = Fx.window("Index settings");
        // The edit dialog must load the replica count, 1, back from the index.
        assertEquals("1", Fx.call(() -> Fx.<javafx.scene.control.TextField>find(edit, "replicasField").getText()));
        Fx.run(() -> {
            JsonEditor json = Fx.find(edit, "jsonView");
            // Inserts an analysis block as a sibling key just before number_of_shards, so the
            // edited text stays a valid object only while the loaded JSON contains that key.
            json.setText(json.getText().replace("\"number_of_shards\"", "\"analysis\": {\"analyzer\": {\"folding\": {\"tokenizer\": \"standard\", \"filter\": [\"lowercase\"]}}}, \"number_of_shards\""));
        });
        Fx.fill(edit, "replicasField", "0");
        Fx.press(edit.getScene().getRoot(), "saveButton");
        Fx.waitFor(() -> !edit.isShowing());
        String settings = Fx.es(HttpMethod.GET, "/catalog/_settings", null);
        // The full settings response is passed as the failure message.
        assertTrue(settings.contains("\"folding\"") && settings.contains("\"number_of_replicas\":\"0\""), settings);
    }

    @Test
    void typeMappingCreatesTheIndexOrUpdatesItsMapping() throws Exception {
        Fx.select(types);
        Fx.press(pane, "addButton");
        Stage create = Fx.window("Type mapping");
        // The index "library" does not exist yet, so saving this mapping has to create it.
        Fx.run(() -> Fx.<ComboBox<String>>find(create, "indexCombo").setValue("library"));
        Fx.fill(create, "typeField", "_doc");
        Fx.fill(create, "jsonView", "{\"properties\": {\"title\": {\"type\": \"text\"}}}");
        Fx.press(create.getScene().getRoot(), "saveButton");
        Fx.waitFor(() -> indexNames().contains("library"));

        Fx.select(types, "_doc");
        // Selects the type under library itself, because other indices here also carry a type
        // labelled _doc.
        Fx.run(() -> types.getSelectionModel().select(typeItem("library")));
        Fx.press(pane, "editButton");
        Stage update = Fx.window("Type mapping");
        Fx.fill(update, "jsonView", "{\"properties\": {\"title\": {\"type\": \"text\"}, \"year\": {\"type\": \"integer\"}}}");
        Fx.press(update.getScene().getRoot(), "saveButton");
        // List equality also checks order, so the updated mapping must list title before year.
        Fx.waitFor(() -> ((IndexType) typeItem("library").getValue()).getPropertyNames().equals(List.of("title", "year")));
    }

    @Test
    void aliasesAreAddedAndRenamed() throws Exception {
        // A PUT with no body creates the index with default settings and no aliases.
        Fx.es(HttpMethod.PUT, "/shelves", null);
        Fx.run(() -> ((Button) pane.lookup("#aliasButton")).fire());
        Fx.select(types, "shelves");
        Fx.press(pane, "refreshButton");
        // Shelves must appear among the root children of the alias tree before it can be selected.
        Fx.waitFor(() -> aliases.getRoot().getChildren().stream().anyMatch(item -> "shelves".equals(item.getValue())));
        Fx.select(aliases, "shelves");
        Fx.press(pane, "addButton");
        Stage add = Fx.window("Alias");
        // The Alias dialog must preselect the index of the selected alias tree item.
        assertEquals("shelves", Fx.call(() -> Fx.<ComboBox<String>>find(add, "indexCombo").getValue()));
        Fx.fill(add, "nameField", "wall");
        Fx.press(add.getScene().getRoot(), "saveButton");
        // aliasNames returns the alias list in List.toString form, so "[wall]" means exactly one
        // alias named wall.
        Fx.waitFor(() -> aliasNames("shelves").equals("[wall]"));

        Fx.select(aliases, "wall");
        Fx.press(pane, "editButton");
        Stage rename = Fx.window("Alias");
        Fx.fill(rename, "nameField", "rack");
        Fx.press(rename.getScene().getRoot(), "saveButton");
        // "[rack]" alone proves that the rename also dropped the old alias wall.
        Fx.waitFor(() -> aliasNames("shelves").equals("[rack]"));
        Fx.run(() -> ((Button) pane.lookup("#typeButton")).fire());
    }

    @Test
    void removeAsksThenRemovesIndicesAndAliasesAndClosesTheirTabs() throws Exception {
        Fx.es(HttpMethod.PUT, "/shop-a?include_type_name=true", "{\"mappings\": {\"_doc\": {\"properties\": {\"name\": {\"type\": \"keyword\"}}}}, \"aliases\": {\"shop\": {}}}");
        Fx.es(HttpMethod.PUT, "/shop-b", null);
        Fx.press(pane, "refreshButton");
        Fx.waitFor(() -> indexNames().contains("shop-b"));
        Fx.select(types, "shop-a");
        Fx.contextMenu(types, "Show documents");
        // Looked up through the whole scene because the tab pane is not searched through the index
        // pane.
        TabPane tabs = (TabPane) pane.getScene().lookup("#tabs");
        Fx.waitFor(() -> tabs.getTabs().stream().anyMatch(tab -> "shop-a".equals(tab.getText())));

        Fx.run(() -> ((Button) pane.lookup("#aliasButton")).fire());
        Fx.select(aliases, "shop");
        Fx.press(pane, "removeButton");
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Are you sure to remove Alias 'shop'?"));
        // "[]" means shop-a is still listed but has no aliases left.
        Fx.waitFor(() -> aliasNames("shop-a").equals("[]"));
        Fx.run(() -> ((Button) pane.lookup("#typeButton")).fire());

        Fx.select(types, "shop-a", "shop-b");
        Fx.press(pane, "removeButton");
        // Answering No must keep both indices, so they are selected again before the second
        // attempt.
        assertTrue(Fx.answer("Confirmation", ButtonType.NO).contains("Are you sure to remove selected Indices?"));
        Fx.select(types, "shop-a", "shop-b");
        Fx.press(pane, "removeButton");
        Fx.answer("Confirmation", ButtonType.YES);
        Fx.waitFor(() -> !indexNames().contains("shop-a") && !indexNames().contains("shop-b"));
        assertTrue(tabs.getTabs().stream().noneMatch(tab -> "shop-a".equals(tab.getText())));
    }

    @Test
    void clearIndexEmptiesItAndKeepsItsSchema() throws Exception {
        // The index gets three shards, a keyword mapping and one document. The checks below
        // confirm that clearing keeps all three of these while dropping the document.
        createAndSelect("stock", "{\"settings\": {\"number_of_shards\": 3}, \"mappings\": {\"_doc\": {\"properties\": {\"sku\": {\"type\": \"keyword\"}}}}}",
                "{\"index\": {}}\n{\"sku\": \"A-1\"}\n");
        Fx.contextMenu(types, "Clear index");
        Fx.answer("Confirmation", ButtonType.YES);
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/stock/_count", null).contains("\"count\":0"));
        assertTrue(Fx.es(HttpMethod.GET, "/stock/_mapping", null).contains("\"sku\":{\"type\":\"keyword\"}"));
        assertTrue(Fx.es(HttpMethod.GET, "/stock/_settings", null).contains("\"number_of_shards\":\"3\""));

        // With the index selected the copied schema holds the settings, pretty-printed with a
        // space after each colon.
        Fx.contextMenu(types, "Copy schema");
        Fx.waitFor(() -> Clipboard.getSystemClipboard().getString().contains("\"number_of_shards\": \"3\""));
        // With the type item selected the copied schema is the mapping alone, starting at
        // properties with two-space indentation.
        Fx.run(() -> types.getSelectionModel().select(typeItem("stock")));
        Fx.contextMenu(types, "Copy schema");
        Fx.waitFor(() -> Clipboard.getSystemClipboard().getString().startsWith("{\n  \"properties\": {\n    \"sku\""));
    }

    @Test
    void cloneReindexesTheDocumentsUnderTheNewNameAndSchema() throws Exception {
        createAndSelect("shop-src", "{\"mappings\": {\"_doc\": {\"properties\": {\"name\": {\"type\": \"text\"}}}}}",
                "{\"index\": {}}\n{\"name\": \"tea\"}\n{\"index\": {}}\n{\"name\": \"milk\"}\n");
        Fx.contextMenu(types, "Clone index...");
        Stage clone = Fx.window("Clone index");
        Fx.fill(clone, "nameField", "shop-copy");
        Fx.fill(clone, "jsonView", "{\"settings\": {}, \"mappings\": {\"_doc\": {\"properties\": {\"name\": {\"type\": \"keyword\"}}}}}");
        Fx.press(clone.getScene().getRoot(), "cloneButton");
        Fx.waitFor(() -> indexNames().contains("shop-copy") && Fx.es(HttpMethod.GET, "/shop-copy/_count", null).contains("\"count\":2"));
        assertTrue(Fx.es(HttpMethod.GET, "/shop-copy/_mapping", null).contains("\"name\":{\"type\":\"keyword\"}"));
    }

    @Test
    void nodesShowShardsAndTheShardViewAllocatesCancelsAndMoves() throws Exception {
        // routing.allocation.enable set to primaries leaves the one replica unassigned, so the
        // test can allocate it through the Shard view.
        Fx.es(HttpMethod.PUT, "/racks", "{\"settings\": {\"number_of_shards\": 1, \"number_of_replicas\": 1, \"routing.allocation.enable\": \"primaries\"}}");
        Stage nodes = openNodes();
        // Tooltips are sorted so the check does not depend on the order of the node buttons in the
        // grid.
        assertEquals("[Master, Slave]", Fx.call(() -> ((GridPane) Fx.find(nodes, "leftPane")).getChildren().stream()
                .map(node -> ((Button) node).getTooltip().getText()).sorted().collect(Collectors.toList()).toString()));
        Fx.run(nodes::hide);
        // (?s) lets .* cross line breaks, so the name after "p STARTED" is taken from the whole
        // listing. For example, "p STARTED node-2\nr UNASSIGNED\n" yields node-2.
        String primaryNode = shards().replaceAll("(?s).*p STARTED (\\S+).*", "$1");
        // Only node-1 and node-2 are expected, so the other node is the one not holding the
        // primary.
        String otherNode = "node-1".equals(primaryNode) ? "node-2" : "node-1";

        // Each step waits for its effect: the replica starts on the other node, is cancelled back
        // to unassigned, and then the primary moves there.
        shardCommand("Primary", otherNode, "allocateButton");
        Fx.waitFor(() -> shards().contains("r STARTED " + otherNode));
        shardCommand("Secondary", otherNode, "cancelButton");
        Fx.waitFor(() -> shards().contains("r UNASSIGNED"));
        shardCommand("Primary", otherNode, "moveButton");
        Fx.waitFor(() -> shards().contains("p STARTED " + otherNode));

        // Cancelling a primary is refused, and the error text must carry the node's reason "shard
        // is primary".
        Stage refused = shardCommand("Primary", otherNode, "cancelButton");
        String error = Fx.answer("Error", ButtonType.OK);
        assertTrue(error.startsWith("An error occurred, see details") && error.contains("shard is primary"), error);
        // The refused dialog stays open after the error, so it is hidden here.
        Fx.run(refused::hide);
    }

    /** Creates an index with documents on the node, refreshes the tree and selects the index there. */
    private static void createAndSelect(String index, String schema, String documents) throws Exception {
        Fx.es(HttpMethod.PUT, "/" + index + "?include_type_name=true", schema);
        // refresh=true makes the bulk documents visible to search and _count at once.
        Fx.es(HttpMethod.POST, "/" + index + "/_doc/_bulk?refresh=true", documents);
        Fx.press(pane, "refreshButton");
        Fx.waitFor(() -> indexNames().contains(index));
        Fx.select(types, index);
    }

    private static String shards() throws Exception {
        // Requests only the prirep, state and node columns, and collapses the column padding to
        // single spaces so callers can match "p STARTED node-1".
        return Fx.es(HttpMethod.GET, "/_cat/shards/racks?h=prirep,state,node", null).replaceAll(" +", " ");
    }

    private static Stage openNodes() throws Exception {
        Fx.press(pane, "refreshButton");
        Fx.press(pane, "nodesButton");
        return Fx.window("Nodes and shards");
    }

    /** Opens the Shard view from the racks shard of a kind, chooses a node and presses a command's button. */
    private static Stage shardCommand(String kind, String node, String command) throws Exception {
        Stage nodes = openNodes();
        GridPane grid = Fx.find(nodes, "rightPane");
        // Column index of the racks header button, and orElseThrow fails the call if racks is not
        // shown.
        int racks = Fx.call(() -> grid.getChildren().stream().filter(index -> index instanceof Button && "racks".equals(((Button) index).getText()))
                .findFirst().map(GridPane::getColumnIndex).orElseThrow());
        // Shard buttons sit in FlowPanes in the same grid column as their index header, and the
        // first whose tooltip starts with the kind is taken.
        Button shard = Fx.call(() -> grid.getChildren().stream().filter(column -> column instanceof FlowPane && GridPane.getColumnIndex(column) == racks)
                .flatMap(column -> ((FlowPane) column).getChildren().stream()).map(button -> (Button) button)
                .filter(button -> button.getTooltip().getText().startsWith(kind)).findFirst().orElseThrow());
        Fx.later(shard::fire);
        Stage dialog = Fx.window("Shard allocation");
        Fx.run(() -> {
            ComboBox<Table> combo = Fx.find(dialog, "nodeCombo");
            // Selects the combo item whose name equals the node, and leaves the selection as it
            // was if none matches.
            combo.getItems().stream().filter(table -> node.equals(table.getName())).forEach(combo.getSelectionModel()::select);
        });
        Fx.press(dialog.getScene().getRoot(), command);
        // The wait ends when the dialog closes or when any open window is titled "Error". Every
        // window is cast to Stage for this check.
        Fx.waitFor(() -> !dialog.isShowing() || Window.getWindows().stream().anyMatch(w -> "Error".equals(((Stage) w).getTitle())));
        Fx.run(nodes::hide);
        // Returned so a caller that meets an error can hide the dialog itself.
        return dialog;
    }

    private static List<String> indexNames() {
        // String.valueOf turns each Object value into the text used in the contains checks.
        return types.getRoot().getChildren().stream().map(item -> String.valueOf(item.getValue())).collect(Collectors.toList());
    }

    private static TreeItem<Object> typeItem(String index) {
        // orElseThrow fails if the index is missing, and get(0) throws if the index item has no
        // type children.
        return types.getRoot().getChildren().stream().filter(item -> index.equals(item.getValue()))
                .findFirst().orElseThrow().getChildren().get(0);
    }

    /**
     * Returns "" when the index is not in the alias tree, "[]" when it has no aliases, and
     * otherwise e.g. "[wall]".
     */
    private static String aliasNames(String index) {
        return aliases.getRoot().getChildren().stream().filter(item -> index.equals(item.getValue())).findFirst()
                .map(item -> item.getChildren().stream().map(alias -> String.valueOf(alias.getValue())).collect(Collectors.toList()).toString())
                .orElse("");
    }
}
