/*
 * Drives the main window against the local node on port 9200 and checks connecting, browsing
 * indices, types and aliases, filtering, refreshing, opening a documents tab and disconnecting.
 * Further cases cover an unreachable host, a 401 that asks for a login, and the license rules for
 * parallel and proxy connections. Two cases go past the license check and check the SSH and HTTP
 * proxy paths directly. Every test shares one started program through the static window and
 * accordion. After each test, every open connection is disconnected, so each test starts with no
 * connection.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.HttpMethod;
import app.task.ConnectTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectTest {

    private static Stage main;
    private static Accordion accordion;

    @BeforeAll
    static void startWithAcceptedLicense() throws Exception {
        // An empty license file makes the program start with its license accepted, as
        // Fx.startConnected also does.
        Files.write(Paths.get("license"), new byte[0]);
        Fx.run(Fx::startProgram);
        main = Fx.window(Fx.MAIN_TITLE);
        accordion = Fx.find(main, "accordionView");
        // ignore_unavailable=true keeps the delete from failing when either index is absent, so
        // setup works on a fresh node or after an earlier run.
        Fx.es(HttpMethod.DELETE, "/books,films?ignore_unavailable=true", null);
        // include_type_name=true lets the node accept the typed _doc mapping; the alias novels is
        // what the alias view shows later.
        Fx.es(HttpMethod.PUT, "/books?include_type_name=true",
                "{\"mappings\": {\"_doc\": {\"properties\": {\"title\": {\"type\": \"text\"}}}}, \"aliases\": {\"novels\": {}}}");
    }

    @AfterEach
    void disconnectAll() throws Exception {
        // Each disconnect closes the expanded pane, and the loop repeats until none is expanded,
        // so two open connections take two passes and a test that never connected takes none.
        while (Fx.call(() -> null != accordion.getExpandedPane())) {
            Fx.run(() -> Fx.menu(main, "disconnectMenu").fire());
        }
    }

    @Test
    void connectShowsIndicesTypesAndAliasesUntilDisconnect() throws Exception {
        Fx.connect(main, Fx.cluster("local", "http://localhost:9200"));
        TitledPane pane = Fx.connectedPane(main);
        TreeView<Object> types = (TreeView<Object>) pane.lookup("#typesView");
        TreeView<Object> aliases = (TreeView<Object>) pane.lookup("#aliasesView");
        TextField filter = (TextField) pane.lookup("#filterField");
        // The pane title and the log line both carry the bracketed suffix after the connection
        // name, and the log line also gives the server version.
        assertEquals("local [stubs]", pane.getText());
        // tree renders each index with its types, so books with its single _doc type reads "books:
        // [_doc]".
        assertTrue(Fx.call(() -> tree(types)).contains("books: [_doc]"));
        assertTrue(((TextArea) Fx.find(main, "logs")).getText().contains("Connected to local [stubs] ElasticSearch v7.17.25"));

        // The alias button swaps the views: the alias tree becomes visible and the type tree
        // hidden.
        Fx.run(() -> ((Button) pane.lookup("#aliasButton")).fire());
        assertTrue(aliases.isVisible() && !types.isVisible());
        assertTrue(Fx.call(() -> tree(aliases)).contains("books: [novels]"));
        // Switching back to the type view, because the steps below read the type tree.
        Fx.run(() -> ((Button) pane.lookup("#typeButton")).fire());

        // films is created with no mapping, so its entry in the tree lists no types.
        Fx.es(HttpMethod.PUT, "/films", null);
        Fx.run(() -> {
            filter.setText("film");
            filter.fireEvent(new ActionEvent());
        });
        // With the filter text film, only films is left: the whole tree reads [films: []].
        assertEquals("[films: []]", Fx.call(() -> tree(types)));
        Fx.run(() -> {
            // Clearing the filter, refreshing and toggling expansion run in one JavaFX step;
            // afterwards both indices are listed again.
            filter.clear();
            ((Button) pane.lookup("#refreshButton")).fire();
            ((Button) pane.lookup("#expandToggle")).fire();
        });
        String refreshed = Fx.call(() -> tree(types));
        assertTrue(refreshed.contains("books: [_doc]") && refreshed.contains("films: []"));
        // After the expand toggle, no index node is left expanded.
        assertFalse(types.getRoot().getChildren().stream().anyMatch(TreeItem::isExpanded));

        Fx.run(() -> {
            // Selects the books node, then fires its Show documents context menu item, which opens
            // one tab.
            types.getSelectionModel().select(types.getRoot().getChildren().stream().filter(item -> "books".equals(item.getValue())).findFirst().orElseThrow());
            types.getContextMenu().getItems().stream().filter(item -> "Show documents".equals(item.getText())).findFirst().orElseThrow().fire();
        });
        TabPane tabs = Fx.find(main, "tabs");
        assertEquals(1, tabs.getTabs().size());
        Fx.run(() -> Fx.menu(main, "disconnectMenu").fire());
        // Disconnecting removes the pane and also closes the documents tab it opened.
        assertTrue(accordion.getPanes().isEmpty() && tabs.getTabs().isEmpty());
    }

    @Test
    void unreachableHostGivesAnError() throws Exception {
        // Nothing answers on port 9299, so the connect fails with an error alert and adds no pane.
        Fx.connect(main, Fx.cluster("down", "http://localhost:9299"));
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Connection refused"));
        assertTrue(accordion.getPanes().isEmpty());
    }

    @Test
    void clusterAnswering401AsksForUserAndPassword() throws Exception {
        // The node on port 9280 answers 401, which opens the Login window; submitting a user and
        // password completes the connection.
        Fx.connect(main, Fx.cluster("guarded", "http://localhost:9280"));
        Stage login = Fx.window("Login");
        Fx.run(() -> {
            ((TextField) Fx.find(login, "usernameField")).setText("elastic");
            ((PasswordField) Fx.find(login, "passwordField")).setText("secret");
            ((Button) Fx.find(login, "submitButton")).fire();
        });
        // waitFor is needed because the connection after login finishes in the background.
        assertEquals("guarded [stubs]", Fx.waitFor(() -> accordion.getExpandedPane()).getText());
    }

    @Test
    void parallelAndProxyConnectionsNeedALicense() throws Exception {
        Fx.connect(main, Fx.cluster("local", "http://localhost:9200"));
        // Waiting for the expanded pane makes sure the first connection is up before the second is
        // tried.
        Fx.waitFor(() -> accordion.getExpandedPane());
        Fx.connect(main, Fx.cluster("second", "http://localhost:9200"));
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Parallel connections require Commercial License"));

        // Disconnecting first means the proxied attempt meets only the proxy rule, not the
        // parallel one.
        Fx.run(() -> Fx.menu(main, "disconnectMenu").fire());
        Cluster proxied = Fx.cluster("proxied", "http://localhost:9200");
        proxied.setProxy("ssh://localhost:22");
        Fx.connect(main, proxied);
        assertTrue(Fx.answer("Error", ButtonType.OK).contains("Proxy connections require Commercial License"));
        // Neither refused attempt leaves a pane behind.
        assertTrue(accordion.getPanes().isEmpty());
    }

    @Test
    void proxyConnectionGoesThroughTheSshTunnel() throws Exception {
        // begins behind the license check, where MainController asks for the proxy login
        Cluster cluster = new Cluster("http://localhost:9200");
        cluster.setProxy("ssh://localhost:22");
        // The dialog is opened with Fx.later, which does not wait, so the test can fill the Proxy
        // login window; the dialog's result comes back through the future.
        CompletableFuture<Cluster> login = new CompletableFuture<>();
        Fx.later(() -> login.complete(Dialogs.show(Action.Proxy, cluster)));
        Stage proxy = Fx.window("Proxy login");
        Fx.run(() -> {
            ((TextField) Fx.find(proxy, "usernameField")).setText("tunnel");
            ((PasswordField) Fx.find(proxy, "passwordField")).setText("tunnel");
            ((Button) Fx.find(proxy, "submitButton")).fire();
        });
        // join blocks until the submitted login has produced the cluster.
        Cluster tunnelled = login.join();
        String password = tunnelled.getPassword();
        // a failed login leaves no tunnel behind, and the next try opens its own
        tunnelled.setPassword("wrong");
        // Fx.finish turns a FAILED task into an ExecutionException.
        assertThrows(ExecutionException.class, () -> Fx.finish(new ConnectTask(tunnelled) { }));
        tunnelled.setPassword(password);
        Fx.finish(new ConnectTask(tunnelled) { });
        assertTrue(tunnelled.getIndexNames().contains("books"));
        assertTrue(tunnelled.getHost().startsWith("http://127.0.0.1:") && !tunnelled.getHost().endsWith(":9200"));
        tunnelled.disconnect();
        // disconnect restores the host as it was entered.
        assertEquals("http://localhost:9200", tunnelled.getHost());
        assertTrue(Fx.finish(new ConnectTask(tunnelled) { }).getHost().startsWith("http://127.0.0.1:"));
        tunnelled.disconnect();
    }

    @Test
    void httpProxyConnectionKeepsTheClusterLogin() throws Exception {
        // begins behind the license check, with the logins that the Proxy login and Login windows set
        Cluster cluster = new Cluster("http://127.0.0.1:9280");
        cluster.setProxy("http://127.0.0.1:9281");
        cluster.setUser("tunnel");
        cluster.setPassword("tunnel");
        cluster.setLoginUser("elastic");
        cluster.setLoginPassword("secret");
        // The cluster on port 9280 answers 401 to a request without a login, as the Login test
        // above shows; false here means the request through the HTTP proxy on port 9281 carried a
        // cluster login that the node accepted.
        assertFalse(ElasticClient.isUnauthorized(cluster));
    }

    /**
     * Renders only the top-level nodes and their direct children, for example "[books: [_doc],
     * films: []]".
     */
    private static String tree(TreeView<Object> view) {
        return view.getRoot().getChildren().stream()
                .map(index -> index.getValue() + ": " + index.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString();
    }
}
