/*
 * Drives the application's transfer features end to end through its windows against a running
 * search server: dumping and restoring an index with files, saving found documents as CSV and
 * JSON, copying an index to a server, and importing database tables. The setup rebuilds a
 * three-document index named papers and keeps the main window, its cluster tree and its log area
 * in static fields for all tests. Helpers open a dialog by firing a button of the main window,
 * fill its controls and press its action button. Background work is awaited through new log lines,
 * files on disk, index names in the tree or counts from the server.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.DatabaseConnection;
import app.core.HttpMethod;
import app.core.Index;
import app.task.IndexCopyTask;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransfersTest {

    /**
     * Set once in connect and shared by the tests and helpers; the log text is how they tell that
     * background work has finished.
     */
    private static Stage main;
    private static TitledPane pane;
    private static TextArea logs;

    @BeforeAll
    static void connect() throws Exception {
        // ignore_unavailable=true keeps the DELETE from failing when none of papers, papers-* or
        // products-* exist yet.
        Fx.es(HttpMethod.DELETE, "/papers,papers-*,products-*?ignore_unavailable=true", null);
        // Two shards and a keyword title give the restore and copy checks something that only a
        // carried-over schema can reproduce; include_type_name=true lets the mappings sit under
        // the _doc type.
        Fx.es(HttpMethod.PUT, "/papers?include_type_name=true", "{\"settings\": {\"number_of_shards\": 2}, "
                + "\"mappings\": {\"_doc\": {\"properties\": {\"title\": {\"type\": \"keyword\"}, \"year\": {\"type\": \"integer\"}}}}}");
        // Three documents with ids 1 to 3 and years 2001 to 2003; the second title holds quotes
        // and a comma so CSV quoting gets exercised, and refresh=true makes them searchable at
        // once.
        Fx.es(HttpMethod.POST, "/papers/_doc/_bulk?refresh=true", "{\"index\": {\"_id\": \"1\"}}\n{\"title\": \"plain\", \"year\": 2001}\n"
                + "{\"index\": {\"_id\": \"2\"}}\n{\"title\": \"say \\\"hi\\\", bye\", \"year\": 2002}\n{\"index\": {\"_id\": \"3\"}}\n{\"title\": \"third\", \"year\": 2003}\n");
        pane = Fx.startConnected();
        main = Fx.window(Fx.MAIN_TITLE);
        logs = Fx.find(main, "logs");
    }

    @Test
    void dumpThenRestoreGivesBackTheSameDocuments() throws Exception {
        Path json = file("papers.json");
        Path zip = file("papers.zip");
        // The dump with schema is one schema line followed by one line per document, so 1 + 3 = 4
        // lines.
        dump(true, false, json);
        List<String> lines = Files.readAllLines(json);
        assertTrue(ElasticClient.isValidSchema(lines.get(0)) && lines.size() == 4);
        dump(false, true, zip);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("papers.json", entry.getName());
            List<String> zipped = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
            // The zipped dump carries only the three document lines, compared sorted so their
            // order does not matter.
            assertEquals(lines.subList(1, 4).stream().sorted().collect(Collectors.toList()), zipped.stream().sorted().collect(Collectors.toList()));
        }

        restore("papers-restored", json);
        Fx.waitFor(() -> indexNames().contains("papers-restored"));
        // The copy is compared by document bodies only, because sources strips the index name.
        assertEquals(sources("papers"), sources("papers-restored"));
        // The settings API reports number_of_shards as the string "2", which only the restored
        // schema line can supply.
        assertTrue(Fx.es(HttpMethod.GET, "/papers-restored/_settings", null).contains("\"number_of_shards\":\"2\""));
        restore("papers-restored", json);
        // Restoring into an existing index asks for confirmation, and YES overwrites it.
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Index 'papers-restored' already exists. Overwrite?"));
        // After the second restore the finish message appears twice, so splitting the log on it
        // gives 3 parts.
        Fx.waitFor(() -> logs.getText().split("Restore of the index 'papers-restored' finished: 3 document").length == 3);
        assertEquals(sources("papers"), sources("papers-restored"));
    }

    @Test
    void foundDocumentsAreSavedWithTheTickedFieldsAsCsvAndJson() throws Exception {
        TreeView<Object> types = (TreeView<Object>) pane.lookup("#typesView");
        Fx.select(types, "papers");
        Fx.contextMenu(types, "Show documents");
        TabPane tabs = Fx.find(main, "tabs");
        Node tab = Fx.waitFor(() -> tabs.getTabs().stream().filter(t -> "papers".equals(t.getText())).findFirst().orElse(null)).getContent();
        // year:>2001 matches only the 2002 and 2003 documents, hence 2 documents in the CSV.
        Fx.run(() -> ((TextField) tab.lookup("#queryText")).setText("year:>2001"));
        Fx.contextMenu((javafx.scene.control.Control) tab.lookup("#tableView"), "Save found documents as...");
        Path csv = file("papers.csv");
        save(Fx.window("Save documents"), "CSV", "year", csv);
        Fx.waitFor(() -> Files.exists(csv) && logs.getText().contains("as CSV finished: 2 document(s)"));
        // With year unticked each row holds only the title: the header "title", "third", and the
        // quoted title whose inner quotes are doubled, all sorted.
        assertEquals(List.of("\"say \"\"hi\"\", bye\"", "third", "title"), Files.readAllLines(csv).stream().sorted().collect(Collectors.toList()));

        // This path starts from the toolbar with no query, so all 3 documents are saved; unticking
        // title leaves only year in each JSON object.
        Stage all = open("saveButton", "Save documents");
        Fx.run(() -> ((ComboBox<String>) Fx.find(all, "indexCombo")).setValue("papers"));
        Fx.run(() -> ((ComboBox<Object>) Fx.find(all, "typeCombo")).getSelectionModel().select(0));
        Path json = file("papers-saved.json");
        save(all, "JSON", "title", json);
        Fx.waitFor(() -> Files.exists(json) && logs.getText().contains("as JSON finished: 3 document(s)"));
        assertEquals(List.of("{\"year\":2001}", "{\"year\":2002}", "{\"year\":2003}"), Files.readAllLines(json).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void copyAddsDocumentsOrRecreatesTheTargetWithTheSourceSchema() throws Exception {
        // Without overwrite, a missing target index receives the 3 source documents.
        copy(false);
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/papers-copy/_count", null).contains("\"count\":3"));
        // A fourth document with id 99 makes the target differ from the source.
        Fx.es(HttpMethod.PUT, "/papers-copy/_doc/99?refresh=true", "{\"extra\": true}");
        copy(false);
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Index 'papers-copy' already exists. Append mismatching documents?"));
        // The copied ids 1 to 3 replace themselves and id 99 stays, so the count becomes 4.
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/papers-copy/_count", null).contains("\"count\":4"));
        copy(true);
        assertTrue(Fx.answer("Confirmation", ButtonType.YES).contains("Index 'papers-copy' already exists. Overwrite?"));
        // Overwrite recreates the index, dropping id 99 and taking the source mapping, so title
        // stays keyword rather than the text type that dynamic mapping gives strings.
        Fx.waitFor(() -> Fx.es(HttpMethod.GET, "/papers-copy/_count", null).contains("\"count\":3"));
        assertTrue(Fx.es(HttpMethod.GET, "/papers-copy/_mapping", null).contains("\"title\":{\"type\":\"keyword\"}"));
        assertTrue(logs.getText().contains("Copy of the index 'papers' finished: 3 document(s)"));
    }

    @Test
    void copyToAVersion8ServerSendsNoTypes() throws Exception {
        // begins behind the license check that a second connection needs; the target answers as a version 8 server
        List<String> bodies = new ArrayList<>();
        // The bodies list is read after the copy to check the requests the target received.
        HttpServer server = Fx.answering("{\"errors\": false}", bodies);
        try {
            Cluster target = new Cluster("http://localhost:" + server.getAddress().getPort());
            // The 8.15.0 version is what makes the copy leave document types out.
            target.setVersion("8.15.0");
            Index papers = ElasticClient.fetchClusterInfo(new Cluster("http://localhost:9200")).findIndex("papers");
            assertEquals(3L, Fx.finish(new IndexCopyTask(papers, target, "papers", false) { }));
        } finally {
            // stop(0) stops the server at once, and the finally block frees its port even if the
            // copy fails.
            server.stop(0);
        }
        // Exactly one request, a bulk action line with an _id and no _type field.
        assertTrue(bodies.size() == 1 && bodies.get(0).startsWith("{\"index\": {\"_id\": ") && !bodies.get(0).contains("_type"), bodies.toString());
    }

    @Test
    void tablesAreImportedFromMariaDbAndPostgreSqlOneDocumentPerRow() throws Exception {
        Stage mssql = open("databaseButton", "Import from database");
        Fx.run(() -> ((ComboBox<DatabaseConnection.DbType>) Fx.find(mssql, "driversCombo")).setValue(DatabaseConnection.DbType.MSSQL));
        assertEquals("127.0.0.1 1433 sa", Fx.call(() -> text(mssql, "hostField") + " " + text(mssql, "portField") + " " + text(mssql, "usernameField")));
        Fx.run(mssql::hide);

        for (DatabaseConnection.DbType driver : List.of(DatabaseConnection.DbType.MySQL, DatabaseConnection.DbType.PostgreSQL)) {
            Stage dialog = open("databaseButton", "Import from database");
            Fx.run(() -> ((ComboBox<DatabaseConnection.DbType>) Fx.find(dialog, "driversCombo")).setValue(driver));
            Fx.fill(dialog, "usernameField", "importer");
            Fx.fill(dialog, "passwordField", "wrong");
            Fx.fill(dialog, "databaseField", "shop");
            // lookup returns the first node with the style class button; with the wrong password
            // the error text names the user importer.
            Fx.later(() -> ((Button) dialog.getScene().lookup(".button")).fire());
            assertTrue(Fx.answer("Error", ButtonType.OK).contains("importer"));
            Fx.fill(dialog, "passwordField", "secret");
            // an empty port is the driver's default port
            String port = Fx.call(() -> text(dialog, "portField"));
            Fx.fill(dialog, "portField", "");
            Fx.later(() -> ((Button) dialog.getScene().lookup(".button")).fire());
            ComboBox<String> tables = Fx.find(dialog, "tablesCombo");
            // The products table appearing in the list shows the connection with the default port
            // worked.
            Fx.waitFor(() -> tables.getItems().contains("products"));
            Fx.fill(dialog, "portField", port);
            // One index per driver, for example products-mysql and products-postgresql.
            String index = "products-" + driver.name().toLowerCase();
            Fx.run(() -> tables.setValue("products"));
            Fx.fill(dialog, "indexField", index);
            Fx.press(dialog.getScene().getRoot(), "importButton");
            Fx.waitFor(() -> indexNames().contains(index));
            assertTrue(Fx.es(HttpMethod.GET, "/" + index + "/_count", null).contains("\"count\":3"));
            String mapping = Fx.es(HttpMethod.GET, "/" + index + "/_mapping", null);
            // Each of the 3 rows becomes a document, and column types become boolean, long and
            // float fields.
            assertTrue(mapping.contains("\"available\":{\"type\":\"boolean\"}") && mapping.contains("\"id\":{\"type\":\"long\"}")
                    && mapping.contains("\"price\":{\"type\":\"float\"}"), mapping);
        }
    }

    /**
     * Deleting any earlier file first means a later Files.exists check only turns true for the new
     * output.
     */
    private static Path file(String name) throws Exception {
        Path file = Paths.get(name).toAbsolutePath();
        Files.deleteIfExists(file);
        return file;
    }

    /**
     * Fires the named button of the main window and returns the window with the given title.
     */
    private static Stage open(String button, String title) throws Exception {
        Fx.later(() -> ((Button) Fx.find(main, button)).fire());
        return Fx.window(title);
    }

    /**
     * The wait counts finish messages: in the dump test the zipped dump comes second, so the
     * message is then in the log twice and the split gives 3 parts rather than 2.
     */
    private static void dump(boolean withSchema, boolean zipped, Path file) throws Exception {
        Stage dialog = open("dumpButton", "Dump index to file");
        Fx.run(() -> {
            ((ComboBox<String>) Fx.find(dialog, "indexCombo")).setValue("papers");
            ((CheckBox) Fx.find(dialog, "withSchemaCheck")).setSelected(withSchema);
            ((CheckBox) Fx.find(dialog, "gzippedCheck")).setSelected(zipped);
        });
        Fx.press(dialog.getScene().getRoot(), "dumpButton");
        Fx.chooseFile("IndexDump index to file", file);
        Fx.waitFor(() -> Files.exists(file) && logs.getText().split("Dump of the index 'papers' finished: 3 document").length == (zipped ? 3 : 2));
    }

    /**
     * Returns without waiting, so callers wait for the index or the log themselves.
     */
    private static void restore(String index, Path file) throws Exception {
        Stage dialog = open("restoreButton", "Restore index from file");
        Fx.run(() -> ((ComboBox<String>) Fx.find(dialog, "indexCombo")).setValue(index));
        Fx.press(dialog.getScene().getRoot(), "restoreButton");
        Fx.chooseFile("IndexRestore index from file", file);
    }

    /**
     * Format index 0 is CSV and 1 is JSON; ticking none is checked first, then all boxes are
     * ticked and only the one whose text equals untick is cleared.
     */
    private static void save(Stage dialog, String format, String untick, Path file) throws Exception {
        Fx.run(() -> {
            ((ComboBox<Object>) Fx.find(dialog, "formatsCombo")).getSelectionModel().select(format.equals("CSV") ? 0 : 1);
            ((Button) Fx.find(dialog, "selectNoneButton")).fire();
        });
        assertTrue(Fx.call(() -> ((FlowPane) Fx.find(dialog, "checkboxView")).getChildren().stream().noneMatch(box -> ((CheckBox) box).isSelected())));
        Fx.run(() -> {
            ((Button) Fx.find(dialog, "selectAllButton")).fire();
            ((FlowPane) Fx.find(dialog, "checkboxView")).getChildren().stream().map(box -> (CheckBox) box)
                    .filter(box -> untick.equals(box.getText())).forEach(box -> box.setSelected(false));
        });
        Fx.press(dialog.getScene().getRoot(), "saveButton");
        Fx.chooseFile("Save documents as", file);
    }

    /**
     * Copies papers into papers-copy on the first cluster of the target list and returns without
     * waiting for it.
     */
    private static void copy(boolean overwrite) throws Exception {
        Stage dialog = open("copyButton", "Copy index to server");
        Fx.run(() -> {
            ((ComboBox<String>) Fx.find(dialog, "fromCombo")).setValue("papers");
            ((ComboBox<Cluster>) Fx.find(dialog, "toCombo")).getSelectionModel().select(0);
            ((ComboBox<String>) Fx.find(dialog, "asCombo")).setValue("papers-copy");
            ((CheckBox) Fx.find(dialog, "overwriteCheck")).setSelected(overwrite);
        });
        Fx.press(dialog.getScene().getRoot(), "copyButton");
    }

    private static String sources(String index) throws Exception {
        // Sorting by year fixes the hit order; the regex then removes the _index field, the sort
        // values and every space, so two indices with the same documents give equal strings.
        String hits = Fx.es(HttpMethod.GET, "/" + index + "/_search?sort=year", null);
        // the documents, whatever their index and their formatting
        return hits.substring(hits.indexOf("\"hits\":[")).replaceAll("\"_index\":\"[^\"]+\",|\"sort\":\\[\\d+\\]| ", "");
    }

    private static String text(Stage window, String id) {
        return ((TextField) Fx.find(window, id)).getText();
    }

    /**
     * Index names are the string values of the tree root's children.
     */
    private static List<String> indexNames() {
        TreeView<Object> types = (TreeView<Object>) pane.lookup("#typesView");
        return types.getRoot().getChildren().stream().map(item -> String.valueOf(item.getValue())).collect(Collectors.toList());
    }
}
