/*
 * Shares one connected main window and its log area across tests on the stats window, the REST
 * console, the task list and the feedback form. Setup seeds the index letters with one document
 * and heap with 3000, empties the license file, starts the program and connects with a batch size
 * of 1.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.Cluster;
import app.core.HttpMethod;
import app.task.BackgroundTask;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.chart.AreaChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolsTest {

    private static Stage main;
    private static TextArea logs;

    @BeforeAll
    static void connectWithBatchesOfOne() throws Exception {
        // Clears data left by earlier runs, and ignore_unavailable=true keeps the delete from
        // failing on absent indices.
        Fx.es(HttpMethod.DELETE, "/letters,letters-copy,heap?ignore_unavailable=true", null);
        Fx.es(HttpMethod.PUT, "/letters/_doc/1?refresh=true", "{\"to\": \"Ann\"}");
        StringBuilder heap = new StringBuilder();
        // Each of the 3000 documents takes two bulk lines: an action header and the source {"n":
        // i}.
        for (int i = 0; i < 3000; i++) {
            heap.append("{\"index\": {}}\n{\"n\": ").append(i).append("}\n");
        }
        Fx.es(HttpMethod.POST, "/heap/_doc/_bulk?refresh=true", heap.toString());
        Files.write(Paths.get("license"), new byte[0]);
        Fx.run(Fx::startProgram);
        main = Fx.window(Fx.MAIN_TITLE);
        logs = Fx.find(main, "logs");
        Cluster cluster = Fx.cluster("local", "http://localhost:9200");
        cluster.setBatchSize(1);
        Fx.connect(main, cluster);
        Fx.connectedPane(main);
    }

    @Test
    void statsAreDrawnEachSecondUntilTheWindowCloses() throws Exception {
        Stage stats = open("statsButton", "Cluster stats");
        AreaChart<String, Number> docs = Fx.find(stats, "chartDocs");
        AreaChart<String, Number> heap = Fx.find(stats, "chartMem");
        Fx.waitFor(() -> docs.getData().get(0).getData().size() >= 2);
        // The status label's background must be green or yellow.
        assertTrue(Fx.call(() -> ((Label) Fx.find(stats, "status")).getStyle()).matches("-fx-background-color: (green|yellow);"));
        // At least 3001 documents are expected, from letters and heap together, and the second
        // series of the memory chart must be above zero.
        assertTrue(Fx.call(() -> docs.getData().get(0).getData().get(0).getYValue().longValue() >= 3001
                && heap.getData().get(1).getData().get(0).getYValue().longValue() > 0));
        Fx.run(stats::hide);
        // Counts the points right after hiding, and 2.5 s later the count must not have grown.
        int points = Fx.call(() -> docs.getData().get(0).getData().size());
        Thread.sleep(2500);
        assertEquals(points, Fx.call(() -> docs.getData().get(0).getData().size()));
    }

    @Test
    void statsOfAClusterThatDoesNotAnswerLeaveTheWindowsWorking() throws Exception {
        // Port 0 binds a free port. Nothing ever answers on it, so the stats request gets no
        // reply, and the window must still hide after 1.5 s.
        try (ServerSocket silent = new ServerSocket(0)) {
            Fx.later(() -> Dialogs.show(Action.Stats, Fx.cluster("silent", "http://localhost:" + silent.getLocalPort())));
            Stage stats = Fx.window("Cluster stats");
            Thread.sleep(1500);
            Fx.run(stats::hide);
        }
    }

    @Test
    void consoleExecutesCopiesAsCurlAndKeepsItsFields() throws Exception {
        Stage console = open("consoleButton", "REST console");
        request(console, HttpMethod.GET, "_search", "{\"query\":{\"match_all\":{}}}");
        TextArea output = Fx.find(console, "outputView");
        Fx.waitFor(() -> output.getText().contains("\n  \"hits\": {"));
        // After execution the request body is shown reformatted with two-space indentation.
        assertEquals("{\n  \"query\": {\n    \"match_all\": {}\n  }\n}", Fx.call(() -> ((JsonEditor) Fx.find(console, "inputView")).getText()));
        // The URL is built from the chosen index, type and endpoint.
        assertTrue(logs.getText().contains("Executed GET http://localhost:9200/letters/_doc/_search"));
        Fx.press(console.getScene().getRoot(), "clipboardButton");
        Fx.waitFor(() -> Clipboard.getSystemClipboard().getString().startsWith("curl -XGET 'http://localhost:9200/letters/_doc/_search?pretty'"));
        // the copied command runs as it is
        Process curl = new ProcessBuilder("bash", "-c", Fx.call(() -> Clipboard.getSystemClipboard().getString())).start();
        assertTrue(new String(curl.getInputStream().readAllBytes()).contains("\"to\" : \"Ann\""));

        // The _reindex endpoint is logged without index and type, even though both combos are
        // still set.
        request(console, HttpMethod.POST, "_reindex", "{\"source\": {\"index\": \"letters\"}, \"dest\": {\"index\": \"letters-copy\"}}");
        Fx.waitFor(() -> logs.getText().contains("Executed POST http://localhost:9200/_reindex") && output.getText().contains("\"created\": 1"));
        Fx.press(console.getScene().getRoot(), "clipboardButton");
        Fx.waitFor(() -> Clipboard.getSystemClipboard().getString().startsWith("curl -XPOST 'http://localhost:9200/_reindex?pretty'"));
        Fx.run(console::hide);

        Stage again = open("consoleButton", "REST console");
        // The reopened console must show the last request's index, type, method and endpoint.
        assertEquals("letters _doc POST _reindex", Fx.call(() -> ((ComboBox<?>) Fx.find(again, "indexCombo")).getValue() + " "
                + ((ComboBox<?>) Fx.find(again, "typeCombo")).getValue() + " " + ((ComboBox<?>) Fx.find(again, "methodCombo")).getValue()
                + " " + ((TextField) Fx.find(again, "endpointField")).getText()));
        assertTrue(Fx.call(() -> ((JsonEditor) Fx.find(again, "inputView")).getText()).contains("letters-copy"));
        Fx.run(again::hide);
    }

    @Test
    void runningTaskIsListedAndStopped() throws Exception {
        // Deleted first so the dump always starts without the file.
        Path file = Paths.get("heap.json").toAbsolutePath();
        Files.deleteIfExists(file);
        Stage dump = open("dumpButton", "Dump index to file");
        Fx.run(() -> ((ComboBox<String>) Fx.find(dump, "indexCombo")).setValue("heap"));
        Fx.press(dump.getScene().getRoot(), "dumpButton");
        Fx.chooseFile("IndexDump index to file", file);
        Stage tasks = open("tasksButton", "Tasks");
        TableView<BackgroundTask<?>> table = Fx.find(tasks, "tableView");
        // The first column of row 0 must name the dump task.
        Fx.waitFor(() -> "Dump of the index 'heap'".equals(table.getColumns().get(0).getCellData(0)));
        Fx.run(() -> {
            table.getSelectionModel().select(0);
            ((Button) Fx.find(tasks, "stopButton")).fire();
        });
        // Once stopped, the task leaves the table, and one second later no "finished" line may
        // appear in the logs.
        Fx.waitFor(() -> table.getItems().isEmpty());
        Thread.sleep(1000);
        assertFalse(logs.getText().contains("Dump of the index 'heap' finished"));
        Fx.run(tasks::hide);
    }

    @Test
    void feedbackRefusesAWrongEmailAndSendsTheMessage() throws Exception {
        Fx.later(() -> Fx.menu(main, "Feedback...").fire());
        Stage feedback = Fx.window("Feedback");
        Fx.fill(feedback, "name", "Ann");
        Fx.fill(feedback, "email", "ann@");
        Fx.fill(feedback, "message", "Nice tool");
        Fx.press(feedback.getScene().getRoot(), "sendButton");
        // "ann@" has no domain part and must be refused.
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Wrong email 'ann@'"));
        Fx.fill(feedback, "email", "ann@example.com");
        Fx.press(feedback.getScene().getRoot(), "sendButton");
        Fx.waitFor(() -> logs.getText().contains("Feedback sent. Thank you!"));
        // The collected request must hold the name, the corrected email and the message.
        Fx.waitFor(() -> Fx.collector().contains("\"name\":\"Ann\",\"email\":\"ann@example.com\",\"message\":\"Nice tool\""));
    }

    private static Stage open(String button, String title) throws Exception {
        Fx.later(() -> ((Button) Fx.find(main, button)).fire());
        return Fx.window(title);
    }

    /**
     * Sets index letters, type _doc, the method, the endpoint and the body before pressing
     * execute.
     */
    private static void request(Stage console, HttpMethod method, String endpoint, String body) throws Exception {
        Fx.run(() -> {
            ((ComboBox<String>) Fx.find(console, "indexCombo")).setValue("letters");
            ((ComboBox<String>) Fx.find(console, "typeCombo")).setValue("_doc");
            ((ComboBox<HttpMethod>) Fx.find(console, "methodCombo")).setValue(method);
            ((TextField) Fx.find(console, "endpointField")).setText(endpoint);
            ((JsonEditor) Fx.find(console, "inputView")).setText(body);
        });
        Fx.press(console.getScene().getRoot(), "executeButton");
    }
}
