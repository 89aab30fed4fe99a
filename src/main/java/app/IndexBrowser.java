/*
 * Controller for a dialog that browses one cluster's indices in two trees. One tree lists index
 * names with their types beneath them, the other lists index names with their aliases, and
 * clickType and clickAlias keep only one of them visible. attach must supply the cluster and the
 * document tab pane before any tree can be built, and initialize binds button and menu state and
 * installs a context menu shared by both trees. Most actions read the types tree's selection first
 * and fall back to the aliases tree, call ElasticClient or Dialogs, then fire refreshButton.
 * Document tabs are tagged with the cluster id, which lets removing an index close its open tabs.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.client.TaskRunner;
import app.core.Alias;
import app.core.Cluster;
import app.core.Index;
import app.core.IndexType;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public final class IndexBrowser implements Dialog {
    private Cluster cluster;
    private TabPane tabPane;

    private final Image aliasIcon = new Image(getClass().getResourceAsStream("/icons/ic_local_offer_black_18dp.png"), 18, 18, true, false);
    private final Image folderIcon = new Image(getClass().getResourceAsStream("/icons/ic_folder_open_black_18dp.png"), 18, 18, true, false);
    private final Image fileIcon = new Image(getClass().getResourceAsStream("/icons/ic_insert_drive_file_black_18dp.png"), 18, 18, true, false);

    private final Image aliasIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_local_offer_black_18dp@2x.png"), 18, 18, true, false);
    private final Image folderIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_folder_open_black_18dp@2x.png"), 18, 18, true, false);
    private final Image fileIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_insert_drive_file_black_18dp@2x.png"), 18, 18, true, false);

    /**
     * One menu instance is attached to both trees, so every item's disable binding has to account
     * for whichever tree is visible.
     */
    private final ContextMenu contextMenu = new ContextMenu();
    /**
     * Expansion state applied to every index node on each rebuild; it starts expanded and
     * clickExpand toggles it.
     */
    private boolean expanded = true;

    @FXML
    private Button typeButton;
    @FXML
    private Button aliasButton;
    @FXML
    private Button nodesButton;
    @FXML
    private Button expandToggle;
    @FXML
    private TreeView<Object> typesView;
    @FXML
    private TreeView<Object> aliasesView;
    @FXML
    private Button refreshButton;
    @FXML
    private Button newButton;
    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button removeButton;
    @FXML
    private TextField filterField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Edit and remove stay enabled while either tree has a selection, because their handlers
        // fall back from the types tree to the aliases tree.
        editButton.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.getSelectionModel().selectedItemProperty().isNull()));
        removeButton.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.getSelectionModel().selectedItemProperty().isNull()));
        // Disables the button for the view already shown: alias is disabled while the types tree
        // is hidden, type while the aliases tree is hidden. New index is unavailable in the alias
        // view.
        aliasButton.disableProperty().bind(typesView.visibleProperty().not());
        typeButton.disableProperty().bind(aliasesView.visibleProperty().not());
        newButton.disableProperty().bind(aliasesView.visibleProperty());

        // Multiple selection lets clear and remove act on several rows at once.
        typesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        aliasesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        MenuItem showDocuments = new MenuItem("Show documents");
        showDocuments.setOnAction(e -> openDocument());
        showDocuments.setAccelerator(new KeyCodeCombination(KeyCode.ENTER));
        showDocuments.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.getSelectionModel().selectedItemProperty().isNull()));

        MenuItem copySchema = new MenuItem("Copy schema");
        // Only the types tree is read. A type row copies its mapping JSON, an index-name row
        // copies the index settings JSON, and any other value leaves selection null.
        copySchema.setOnAction(e -> {
            final TreeItem item = typesView.getSelectionModel().getSelectedItem();
            if (null == item)
                return;
            String selection = null;
            if (item.getValue() instanceof IndexType)
                selection = ((IndexType) item.getValue()).getMappingJson();
            else if (item.getValue() instanceof String)
                selection = cluster.findIndex((String) item.getValue()).getSettingsJson();

            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(selection);
            clipboard.setContent(content);
        });
        copySchema.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN));
        // The item is disabled only when the types tree has no selection and the aliases tree is
        // showing; the handler still returns early when nothing is selected.
        copySchema.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        MenuItem newIndex = new MenuItem("New index");
        newIndex.setOnAction(e -> newButton.fire());
        newIndex.disableProperty().bind(aliasesView.visibleProperty());

        MenuItem add = new MenuItem("Add");
        add.setOnAction(e -> addButton.fire());
        add.setAccelerator(new KeyCodeCombination(KeyCode.INSERT));

        MenuItem edit = new MenuItem("Edit");
        edit.setOnAction(e -> editButton.fire());
        edit.setAccelerator(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN));
        edit.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.getSelectionModel().selectedItemProperty().isNull()));

        MenuItem remove = new MenuItem("Remove");
        remove.setOnAction(e -> removeButton.fire());
        remove.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
        remove.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.getSelectionModel().selectedItemProperty().isNull()));

        final MenuItem clearIndex = new MenuItem("Clear index");
        // The whole selection list is walked, types tree first, otherwise aliases tree. Alias rows
        // have no branch here, so they are skipped.
        clearIndex.setOnAction(e -> {
            try {
                ObservableList<TreeItem<Object>> selection = typesView.getSelectionModel().getSelectedItems();
                if (selection.isEmpty())
                    selection = aliasesView.getSelectionModel().getSelectedItems();

                if (selection.isEmpty())
                    return;

                for (TreeItem<Object> item : selection) {
                    if (item.getValue() instanceof IndexType) {
                        final IndexType type = (IndexType) item.getValue();
                        // A type cannot be emptied alone, so its owning index is cleared after a
                        // separate confirmation for each selected type row.
                        if (Dialogs.confirm("It is not possible to clear a Type. Are you sure to clear whole Index '" + type.getIndex().getName() + "'?")) {
                            // pay attention, the whole index is cleared here!!
                            final Index index = type.getIndex();
                            if (ElasticClient.indexExists(cluster, index.getName())) {
                                // Clearing is a delete followed by a create from the same Index
                                // object. Deletion must come first because the same name is
                                // recreated, and it is skipped when the index no longer exists on
                                // the server.
                                ElasticClient.deleteIndex(index);
                                ElasticClient.createIndex(index);
                                Dialogs.showInfo("Cleared index '" + index.getName() + "'");
                            }
                        }

                    } else if (item.getValue() instanceof String) {
                        final Index index = cluster.findIndex((String) item.getValue());
                        if (Dialogs.confirm("Are you sure to clear Index '" + index.getName() + "'?")) {
                            if (ElasticClient.indexExists(cluster, index.getName())) {
                                ElasticClient.deleteIndex(index);
                                ElasticClient.createIndex(index);
                                Dialogs.showInfo("Cleared index '" + index.getName() + "'");
                            }
                        }
                    }
                }

            } catch (SearchException ex) {
                Dialogs.showError(ex);
            }
        });
        clearIndex.setAccelerator(new KeyCodeCombination(KeyCode.DELETE, KeyCombination.CONTROL_DOWN));
        clearIndex.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        final MenuItem dumpToFile = new MenuItem("Dump to file...");
        dumpToFile.setOnAction(e -> {
            final TreeItem item = typesView.getSelectionModel().getSelectedItem();

            String indexName = null;

            // The index name comes from a type's owning index or from an index-name row; with no
            // suitable selection it stays null and is still passed to the dialog.
            if (null != item && item.getValue() instanceof IndexType)
                indexName = ((IndexType) item.getValue()).getIndex().getName();
            else if (null != item && item.getValue() instanceof String)
                indexName = (String) item.getValue();

            Dialogs.show(Action.Dump, cluster, indexName);
        });
        dumpToFile.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        final MenuItem restoreFromFile = new MenuItem("Restore from file...");
        restoreFromFile.setOnAction(e -> {
            final TreeItem item = typesView.getSelectionModel().getSelectedItem();

            String indexName = null;

            if (null != item && item.getValue() instanceof IndexType)
                indexName = ((IndexType) item.getValue()).getIndex().getName();
            else if (null != item && item.getValue() instanceof String)
                indexName = (String) item.getValue();

            Dialogs.show(Action.Restore, cluster, indexName);
        });
        restoreFromFile.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        final MenuItem saveDocuments = new MenuItem("Save documents as...");
        saveDocuments.setOnAction(e -> {
            final TreeItem item = typesView.getSelectionModel().getSelectedItem();

            // A type row is saved directly. For an index-name row the first type is used, and
            // nothing opens if the index has no types.
            if (null != item && item.getValue() instanceof IndexType)
                Dialogs.show(Action.Save, item.getValue());

            else if (null != item && item.getValue() instanceof String) {
                final Index index = cluster.findIndex((String) item.getValue());
                if (index.getTypes().size() > 0)
                    Dialogs.show(Action.Save, index.getTypes().get(0));
            }
        });
        saveDocuments.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        final MenuItem cloneIndex = new MenuItem("Clone index...");
        cloneIndex.setOnAction(e -> {
            final TreeItem item = typesView.getSelectionModel().getSelectedItem();

            // The clone dialog gets the Index object itself, resolved either through the type or
            // by looking up the row's name.
            if (null != item && item.getValue() instanceof IndexType)
                Dialogs.show(Action.Clone, ((IndexType) item.getValue()).getIndex());
            else if (null != item && item.getValue() instanceof String)
                Dialogs.show(Action.Clone, cluster.findIndex((String) item.getValue()));
        });
        cloneIndex.disableProperty().bind(typesView.getSelectionModel().selectedItemProperty().isNull()
                .and(aliasesView.visibleProperty()));

        // Separators group the items into index-level actions, row editing, schema copy and
        // document access.
        contextMenu.getItems().addAll(newIndex, cloneIndex, restoreFromFile, dumpToFile, new SeparatorMenuItem(),
                add, edit, remove, clearIndex, new SeparatorMenuItem(), copySchema, new SeparatorMenuItem(), saveDocuments, showDocuments);

        typesView.setContextMenu(contextMenu);
        aliasesView.setContextMenu(contextMenu);

        // The refresh button is handed to TaskRunner; its behaviour there is defined by
        // TaskRunner.
        TaskRunner.setSuccessButton(refreshButton);
    }

    @FXML
    public void hotKeys(KeyEvent ke) {
    }

    @FXML
    public void clickNew() {
        // A fresh Index bound to the cluster serves as the blank model for the index dialog.
        Dialogs.show(Action.Index, new Index(cluster));
        refreshButton.fire();
    }

    @FXML
    public void clickAdd() {
        // The selected row only pre-fills the target index name: a type or alias row gives its
        // owning index, and an index-name row gives its own name.
        TreeItem<Object> item = typesView.getSelectionModel().getSelectedItem();
        if (null == item)
            item = aliasesView.getSelectionModel().getSelectedItem();

        String indexName = null;

        if (null != item && item.getValue() instanceof IndexType)
            indexName = ((IndexType) item.getValue()).getIndex().getName();
        else if (null != item && item.getValue() instanceof Alias)
            indexName = ((Alias) item.getValue()).getIndex().getName();
        else if (null != item && item.getValue() instanceof String)
            indexName = (String) item.getValue();

        // The visible tree decides whether a type or an alias is created, each around a new empty
        // Index of this cluster.
        if (typesView.isVisible())
            Dialogs.show(Action.Type, new IndexType(new Index(cluster)), indexName);

        if (aliasesView.isVisible())
            Dialogs.show(Action.Alias, new Alias(new Index(cluster)), indexName);

        refreshButton.fire();
    }

    @FXML
    public void clickEdit() {
        TreeItem<Object> item = typesView.getSelectionModel().getSelectedItem();
        if (null == item)
            item = aliasesView.getSelectionModel().getSelectedItem();

        if (null == item)
            return;

        // The dialog is chosen by the row's value class; an index-name row is resolved through the
        // cluster and skipped if the lookup returns null.
        if (item.getValue() instanceof IndexType)
            Dialogs.show(Action.Type, item.getValue());
        else if (item.getValue() instanceof Alias)
            Dialogs.show(Action.Alias, item.getValue());
        else if (item.getValue() instanceof String) {
            Index index = cluster.findIndex((String) item.getValue());
            if (null != index)
                Dialogs.show(Action.Index, index);
        }
        refreshButton.fire();
    }

    @FXML
    public void clickRemove() {
        try {
            ObservableList<TreeItem<Object>> selection = typesView.getSelectionModel().getSelectedItems();
            if (selection.isEmpty())
                selection = aliasesView.getSelectionModel().getSelectedItems();

            if (selection.isEmpty())
                return;

            // Rows are sorted into two lists. Indices are deduplicated, so selecting index row
            // "logs" plus two of its types yields one entry, and only indices that still exist on
            // the server are kept, one existence check per row. Aliases are added without
            // deduplication.
            final ArrayList<Alias> aliases = new ArrayList<>();
            final ArrayList<Index> indices = new ArrayList<>();
            for (TreeItem<Object> item : selection) {
                if (item.getValue() instanceof IndexType) {
                    final IndexType type = (IndexType) item.getValue();
                    if (null != type && !indices.contains(type.getIndex()) && ElasticClient.indexExists(cluster, type.getIndex().getName()))
                        indices.add(type.getIndex());

                } else if (item.getValue() instanceof Alias) {
                    final Alias alias = (Alias) item.getValue();
                    if (null != alias)
                        aliases.add(alias);

                } else if (item.getValue() instanceof String) {
                    final Index index = cluster.findIndex((String) item.getValue());
                    if (null != index && !indices.contains(index) && ElasticClient.indexExists(cluster, index.getName()))
                        indices.add(index);
                }
            }

            // Indices and aliases get separate confirmations. With one entry the prompt names it;
            // with several it uses a generic plural message.
            if (!indices.isEmpty() && Dialogs.confirm(indices.size() > 1 ? "Are you sure to remove selected Indices?" : "Are you sure to remove Index '" + indices.get(0).getName() + "'?")) {
                for (final Index index : indices) {
                    ElasticClient.deleteIndex(index);
                    // Tabs showing documents of the deleted index are closed so none remain open
                    // on a removed index.
                    closeTabs(index);
                    Dialogs.showInfo("Removed index '" + index.getName() + "'");
                }
            }

            if (!aliases.isEmpty() && Dialogs.confirm(aliases.size() > 1 ? "Are you sure to remove selected Aliases?" : "Are you sure to remove Alias '" + aliases.get(0).getName() + "'?")) {
                for (final Alias alias : aliases) {
                    ElasticClient.removeAlias(alias);
                    Dialogs.showInfo("Removed alias '" + alias.getName() + "'");
                }
            }

            // Reached only when no SearchException occurred; a failure part way leaves earlier
            // deletions done and shows the error instead.
            refreshButton.fire();

        } catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @FXML
    public void clickRefresh() {
        try {
            // Cluster metadata is fetched into the existing Cluster object first, so the rebuild
            // below reads the updated index names, types and aliases.
            ElasticClient.fetchClusterInfo(cluster);
            refreshViews();

        } catch (SearchException ex) {
            Dialogs.showError(ex);
        }
    }

    @FXML
    public void clickIndices(MouseEvent me) {
        // A secondary click opens the shared menu at the pointer, and any other click hides it if
        // it is showing. A primary double click with a selection opens documents.
        if (me.getButton() == MouseButton.SECONDARY && me.getClickCount() >= 1) {
            contextMenu.show(typesView, me.getScreenX(), me.getScreenY());

        } else if (contextMenu.isShowing())
            contextMenu.hide();

        if (me.getButton() == MouseButton.PRIMARY && me.getClickCount() >= 2 && null != typesView.getSelectionModel().getSelectedItem())
            openDocument();
    }

    @FXML
    public void clickAliases(MouseEvent me) {
        if (me.getButton() == MouseButton.SECONDARY && me.getClickCount() >= 1) {
            contextMenu.show(aliasesView, me.getScreenX(), me.getScreenY());

        } else if (contextMenu.isShowing())
            contextMenu.hide();

        if (me.getButton() == MouseButton.PRIMARY && me.getClickCount() >= 2 && null != aliasesView.getSelectionModel().getSelectedItem())
            openDocument();
    }

    @FXML
    public void clickType() {
        // Both selections are cleared because several handlers read the types tree first. A stale
        // selection in the hidden tree would otherwise be acted on, and the disable bindings would
        // stay active.
        aliasesView.setVisible(false);
        typesView.setVisible(true);

        typesView.getSelectionModel().clearSelection();
        aliasesView.getSelectionModel().clearSelection();
    }

    @FXML
    public void clickAlias() {
        typesView.setVisible(false);
        aliasesView.setVisible(true);

        typesView.getSelectionModel().clearSelection();
        aliasesView.getSelectionModel().clearSelection();
    }

    @FXML
    public void clickNodes() {
        Dialogs.show(Action.Nodes, cluster);
        refreshButton.fire();
    }

    @FXML
    public void clickExpand() {
        // Only the flag changes; the trees are rebuilt so every index node picks up the new state.
        expanded = !expanded;
        refreshViews();
    }

    // params: the cluster and the tab pane that holds document tabs
    @Override
    public void attach(Object... params) {
        // Expects exactly this order: params[0] a Cluster, params[1] a TabPane. Another type or a
        // shorter array fails with a cast or index exception, and refreshViews needs the cluster
        // set.
        cluster = (Cluster) params[0];
        tabPane = (TabPane) params[1];
        refreshViews();
    }

    @Override
    public Object result() {
        // This dialog produces no value.
        return null;
    }

    private void closeTabs(final Index index) {
        // Matches tabs by the id and text set in openDocument, the cluster id and the index name.
        // Matches are collected first and removed afterwards, so the tab list is not changed while
        // forEach walks it.
        final ArrayList<Tab> found = new ArrayList<>();
        tabPane.getTabs().forEach((tab) -> {
            if (tab.getId().equals(index.getCluster().getId()) && tab.getText().equals(index.getName()))
                found.add(tab);
        });
        tabPane.getTabs().removeAll(found);
    }

    private void refreshViews() {
        // Both trees are rebuilt from new roots on each call, so their selection is reset and
        // index nodes take their expansion from the expanded field.
        TreeItem<Object> root = new TreeItem<>();
        cluster.getIndexNames().forEach((indexName) -> {
            // Substring filter on index names: an empty field matches every name, and "log" keeps
            // both "logs" and "catalog".
            if (indexName.contains(filterField.getText())) {
                final TreeItem<Object> indexItem = new TreeItem<>(indexName, Dialogs.isHiDpi() ? new ImageView(folderIcon2x) : new ImageView(folderIcon));
                indexItem.setExpanded(expanded);
                root.getChildren().add(indexItem);

                cluster.findIndex(indexName).getTypes().forEach((indexType) -> {
                    TreeItem<Object> item = new TreeItem<>(indexType, Dialogs.isHiDpi() ? new ImageView(fileIcon2x) : new ImageView(fileIcon));
                    indexItem.getChildren().add(item);
                });
            }
        });
        // The root is hidden so index names appear as top-level rows, and each child row's value
        // is the IndexType itself.
        typesView.setShowRoot(false);
        typesView.setRoot(root);

        // The alias tree is built in the same pass whether or not it is visible, so switching
        // views needs no rebuild; its child rows hold Alias values.
        TreeItem<Object> aliasRoot = new TreeItem<>();
        cluster.getIndexNames().forEach((indexName) -> {
            if (indexName.contains(filterField.getText())) {
                final TreeItem<Object> indexItem = new TreeItem<>(indexName, Dialogs.isHiDpi() ? new ImageView(folderIcon2x) : new ImageView(folderIcon));
                indexItem.setExpanded(expanded);
                aliasRoot.getChildren().add(indexItem);

                cluster.findIndex(indexName).getAliases().forEach((alias) -> {
                    TreeItem<Object> item = new TreeItem<>(alias, Dialogs.isHiDpi() ? new ImageView(aliasIcon2x) : new ImageView(aliasIcon));
                    indexItem.getChildren().add(item);
                });
            }
        });
        aliasesView.setShowRoot(false);
        aliasesView.setRoot(aliasRoot);
    }

    private void openDocument() {
        // The selected row is resolved to one IndexType: a type row directly, and an alias or
        // index-name row through the first type of its index. Nothing opens when the index has no
        // types or no tab pane is attached.
        TreeItem<Object> item = typesView.getSelectionModel().getSelectedItem();
        if (null == item)
            item = aliasesView.getSelectionModel().getSelectedItem();

        if (null == item)
            return;

        IndexType indexType = null;
        if (item.getValue() instanceof IndexType)
            indexType = (IndexType) item.getValue();

        else if (item.getValue() instanceof Alias && ((Alias) item.getValue()).getIndex().getTypes().size() > 0)
            indexType = ((Alias) item.getValue()).getIndex().getTypes().get(0);

        else if (item.getValue() instanceof String && cluster.findIndex((String) item.getValue()).getTypes().size() > 0)
            indexType = cluster.findIndex((String) item.getValue()).getTypes().get(0);

        if (null != indexType && null != tabPane)
            try {
                final FXMLLoader loader = Action.Documents.loader();
                // The tab is titled with the index name and its id is set to the cluster id, the
                // pair closeTabs matches on; the tooltip shows the type name.
                final Tab tab = new Tab(indexType.getIndex().getName(), loader.load());
                tab.setId(indexType.getIndex().getCluster().getId());
                tab.setTooltip(new Tooltip(indexType.getName()));

                tabPane.getTabs().add(tab);
                tabPane.getSelectionModel().select(tab);
                // Closing a tab removes it from the pane and calls result() on its controller. The
                // controller only receives the type through attach after the tab is added and
                // selected.
                tab.setOnCloseRequest(e -> {
                    tabPane.getTabs().remove(tab);
                    ((Dialog) loader.getController()).result();
                });
                ((Dialog) loader.getController()).attach(indexType);

            } catch (IOException ex) {
                Dialogs.showError(ex);
            }
    }
}
