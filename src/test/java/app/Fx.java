package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Cluster;
import app.core.HttpMethod;
import app.task.BackgroundTask;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs test steps on the JavaFX thread and finds the windows that the program opens.
 */
final class Fx {

    static {
        // The toolkit starts once, when this class loads. Without implicit exit off, hiding the
        // last window would end the JavaFX thread for the following tests.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /**
     * Must match the main window's title exactly.
     */
    static final String MAIN_TITLE = Dialogs.APP_NAME + " v" + Dialogs.APP_VERSION;

    private Fx() {
    }

    /** Starts the program as its start class does. */
    static void startProgram() {
        try {
            new Main().start(new Stage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends a request to the node of stubs/ and returns its answer. */
    static String es(HttpMethod method, String path, String body) throws SearchException {
        // Goes through the program's own client, so a failing request surfaces as SearchException.
        return ElasticClient.executeRequest(method, path, body, new Cluster("http://localhost:9200"));
    }

    /** Saves one connection, then connects to it from the main window as the user does. */
    static void connect(Stage main, Cluster cluster) throws Exception {
        // Overwrites the settings with this one connection, so it is row 0 of the Connections
        // table.
        Files.writeString(Paths.get("settings"), new Gson().toJson(List.of(cluster)));
        // The button opens a modal window that blocks, so it is fired later rather than waited
        // for.
        later(() -> ((Button) find(main, "connectButton")).fire());
        Stage connections = window("Connections");
        run(() -> {
            ((TableView<?>) find(connections, "table")).getSelectionModel().select(0);
            ((Button) find(connections, "connectButton")).fire();
        });
    }

    /** What the log collector of stubs/ printed. */
    static String collector() throws IOException {
        // The basedir system property must be set, or the path cannot be built.
        return Files.readString(Paths.get(System.getProperty("basedir"), "stubs/target/logs/maker-services.log"));
    }

    /** Starts a server on this machine that answers every request with a text and keeps the request bodies. */
    static HttpServer answering(String answer, List<String> bodies) throws IOException {
        // Port 0 takes any free port. Callers read the chosen one from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Bodies are added from the server's handler thread, one per request, in arrival
            // order.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] data = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts the program with its license accepted and connects to the node of stubs/; returns the cluster's pane. */
    static TitledPane startConnected() throws Exception {
        Files.write(Paths.get("license"), new byte[0]);
        run(Fx::startProgram);
        Stage main = window(MAIN_TITLE);
        connect(main, cluster("local", "http://localhost:9200"));
        return connectedPane(main);
    }

    /** Waits for the pane of the connected cluster, laid out with its index tree. */
    static TitledPane connectedPane(Stage main) throws Exception {
        return waitFor(() -> {
            TitledPane pane = ((Accordion) find(main, "accordionView")).getExpandedPane();
            // null until a pane is expanded and its index tree has been laid out.
            return null != pane && null != pane.lookup("#typesView") ? pane : null;
        });
    }

    /** Fires a button of a pane or window on the JavaFX thread, without waiting for what it opens. */
    static void press(Node parent, String id) {
        later(() -> ((Button) parent.lookup("#" + id)).fire());
    }

    /** Selects the items of a tree whose values read as the given texts. */
    static void select(TreeView<Object> tree, String... values) throws Exception {
        run(() -> {
            tree.getSelectionModel().clearSelection();
            List<TreeItem<Object>> items = new ArrayList<>(tree.getRoot().getChildren());
            // The list grows while it is walked by index, so children at every depth are added and
            // searched.
            for (int i = 0; i < items.size(); i++) {
                items.addAll(items.get(i).getChildren());
            }
            items.stream().filter(item -> List.of(values).contains(String.valueOf(item.getValue())))
                    .forEach(item -> tree.getSelectionModel().select(item));
        });
    }

    /** Types a text into a text field or area of a window. */
    static void fill(Stage window, String id, String text) throws Exception {
        run(() -> ((TextInputControl) find(window, id)).setText(text));
    }

    /** Answers the native file chooser with a title as the user does: types the file's path and presses Enter. */
    static void chooseFile(String title, Path file) throws Exception {
        // --sync waits for a window whose title matches exactly. The last matching window id is
        // used.
        String[] windows = xdotool("search", "--sync", "--name", "^" + title + "$").split("\\s+");
        xdotool("windowfocus", "--sync", windows[windows.length - 1]);
        // the first "/" opens the location field of an open chooser; then the whole path replaces it
        xdotool("type", "/");
        // Gives the location field time to open before the path replaces its text.
        Thread.sleep(500);
        xdotool("key", "ctrl+a");
        xdotool("type", "--delay", "20", file.toAbsolutePath().toString());
        // Enter closes the chooser once its path completion has settled
        for (int i = 0; i < 20 && !xdotool("search", "--name", "^" + title + "$").isEmpty(); i++) {
            Thread.sleep(300);
            xdotool("key", "--window", windows[windows.length - 1], "Return");
        }
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A call that outlasts 30 seconds is killed and fails the test. Error output is merged
        // into the returned text.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroy();
            throw new AssertionError("Timed out: " + command);
        }
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    /** Fires an item of a control's context menu, without waiting for what it opens. */
    static void contextMenu(Control control, String text) {
        later(() -> control.getContextMenu().getItems().stream().filter(item -> text.equals(item.getText()))
                .findFirst().orElseThrow().fire());
    }

    /** A connection as the Connections window makes it. */
    static Cluster cluster(String name, String host) {
        Cluster cluster = new Cluster(host);
        cluster.setName(name);
        return cluster;
    }

    /** Finds a menu item of a window's menu bar by its fx:id or its text. */
    static MenuItem menu(Stage window, String id) {
        List<MenuItem> items = new ArrayList<>();
        ((MenuBar) window.getScene().lookup(".menu-bar")).getMenus().forEach(items::add);
        for (int i = 0; i < items.size(); i++) {
            // Submenus are appended as they are met, so items at any depth are found. Menus
            // themselves can match too.
            if (items.get(i) instanceof Menu) {
                items.addAll(((Menu) items.get(i)).getItems());
            }
        }
        // Matches the fx:id or the text, and the first match wins. No match throws.
        return items.stream().filter(item -> id.equals(item.getId()) || id.equals(item.getText())).findFirst().orElseThrow();
    }

    /** Runs a step on the JavaFX thread and returns its result. */
    static <T> T call(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that failed assertions inside a step reach the test
                // thread too.
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Must be called off the JavaFX thread: from that thread the step could not run until the
        // 30-second wait timed out.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs a step on the JavaFX thread and waits for it. */
    static void run(Runnable step) throws Exception {
        call(() -> {
            step.run();
            return null;
        });
    }

    /** Starts a task through the task runner, as the program does, and waits for its value. */
    static <T> T finish(BackgroundTask<T> task) throws Exception {
        run(() -> TaskRunner.start(task));
        // The wait ends at the first state that is not running. FAILED is rethrown as
        // ExecutionException around the task's exception.
        if (Worker.State.FAILED == waitFor(() -> task.isRunning() ? null : task.getState())) {
            throw new ExecutionException(call(task::getException));
        }
        return call(task::getValue);
    }

    /** Starts a step that opens a modal window, without waiting for it. */
    static void later(Runnable step) {
        // Returns at once, so a step that blocks in a modal window does not block the test.
        Platform.runLater(step);
    }

    /** Waits until a condition, checked on the JavaFX thread, gives something other than null or false. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // Polls every 100 ms for up to 30 seconds. Boolean.FALSE counts as not yet, and any other
        // non-null value ends the wait.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T value = call(condition);
            if (null != value && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + condition);
    }

    /** Waits for the showing window with a title. */
    static Stage window(String title) throws Exception {
        // Only showing windows are searched, and the title must match exactly.
        return waitFor(() -> Window.getWindows().stream()
                .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()))
                .map(window -> (Stage) window).findFirst().orElse(null));
    }

    /** Finds a node of a window by its fx:id. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Stage window, String id) {
        // Gives null when the id is missing. A wrong type fails with ClassCastException at the
        // caller.
        return (T) window.getScene().lookup("#" + id);
    }

    /** Waits for an alert with a title, presses one of its buttons and returns its text and details. */
    static String answer(String title, ButtonType button) throws Exception {
        Stage alert = window(title);
        return call(() -> {
            DialogPane pane = (DialogPane) alert.getScene().getRoot();
            // Header, a space, then the content text, plus a space and the expandable text when
            // present. A null header reads as "null".
            String text = pane.getHeaderText() + " " + (pane.getContent() instanceof TextArea
                    ? ((TextArea) pane.getContent()).getText() : pane.getContentText())
                    + (pane.getExpandableContent() instanceof TextArea ? " " + ((TextArea) pane.getExpandableContent()).getText() : "");
            ((Button) pane.lookupButton(button)).fire();
            return text;
        });
    }
}
