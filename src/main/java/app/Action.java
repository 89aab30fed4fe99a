package app;

import javafx.fxml.FXMLLoader;

/**
 * Windows of the program, each with its view "/fxml/{name}.fxml" and its window title.
 */
public enum Action {
    About("About"),
    Alias("Alias"),
    Clone("Clone index"),
    Connections("Connections"),
    Console("REST console"),
    Copy("Copy index to server"),
    Database("Import from database"),
    Document("Document"),
    Documents("Documents"),
    Dump("Dump index to file"),
    Feedback("Feedback"),
    Host("Login"),
    Index("Index settings"),
    Indices("Indices"),
    License("License"),
    Nodes("Nodes and shards"),
    Proxy("Proxy login"),
    Restore("Restore index from file"),
    Save("Save documents"),
    Shard("Shard allocation"),
    Stats("Cluster stats"),
    Tasks("Tasks"),
    Type("Type mapping");

    private final String title;

    Action(String title) {
        this.title = title;
    }

    /**
     * Returns the window title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Creates a loader for the view of this action.
     *
     * @return a new loader
     */
    public FXMLLoader loader() {
        // The view path uses the constant name, not the title, so renaming a constant needs its
        // view file renamed too. For example, Console loads "/fxml/Console.fxml" and is titled
        // "REST console".
        return new FXMLLoader(getClass().getResource("/fxml/" + name() + ".fxml"));
    }
}
