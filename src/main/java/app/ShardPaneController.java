/*
 * Draws a grid of a Cluster's nodes against its indices. The left column lists each node from
 * getTables with a filled or outlined star, set by isMaster. The top row of the right grid holds
 * one button per index, and each node and index cell holds one button per shard of that index on
 * that node. Clicking an index or a shard opens its dialog; afterwards the whole grid is rebuilt
 * from the Cluster, so changes made in the dialog show up.
 */
package app;

import app.core.Cluster;
import app.core.Column;
import app.core.Table;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;

/**
 * Controller for the shards frame
 */

public final class ShardPaneController implements Dialog {

    private Cluster connection;
    private final Image folderIcon = new Image(getClass().getResourceAsStream("/icons/ic_folder_open_black_18dp.png"),
            18.0, 18.0, true, false);
    private final Image starIcon = new Image(getClass().getResourceAsStream("/icons/ic_star_black_18dp.png"),
            18.0, 18.0, true, false);
    private final Image starBorderIcon = new Image(getClass().getResourceAsStream("/icons/ic_star_border_black_18dp.png"),
            18.0, 18.0, true, false);

    private final Image folderIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_folder_open_black_18dp@2x.png"),
            18.0, 18.0, true, false);
    private final Image starIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_star_black_18dp@2x.png"),
            18.0, 18.0, true, false);
    private final Image starBorderIcon2x = new Image(getClass().getResourceAsStream("/icons/ic_star_border_black_18dp@2x.png"),
            18.0, 18.0, true, false);

    @FXML
    private GridPane rightPane;
    @FXML
    private GridPane leftPane;

    public void initialize(URL location, ResourceBundle resources) {
        // NOP
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            rightPane.getScene().getWindow().hide();
        }
    }

    @Override
    public void attach(Object... args) {
        connection = (Cluster) args[0];
        rebuildPanes();
    }

    @Override
    public Object result() {
        return null;
    }

    private void rebuildPanes() {
        // Both grids are cleared first because rebuildPanes also runs after every index or shard
        // dialog closes.
        leftPane.getChildren().clear();
        rightPane.getChildren().clear();
        ArrayList<Table> nodes = connection.getTables();
        for (int i = 0; i < nodes.size(); i++) {
            Button nodeButton = new Button(nodes.get(i).getName());
            if (nodes.get(i).isMaster()) {
                nodeButton.setGraphic(Dialogs.isHiDpi() ? new ImageView(starIcon2x) : new ImageView(starIcon));
                nodeButton.setTooltip(new Tooltip("Master"));
            } else {
                nodeButton.setGraphic(Dialogs.isHiDpi() ? new ImageView(starBorderIcon2x) : new ImageView(starBorderIcon));
                nodeButton.setTooltip(new Tooltip("Slave"));
            }
            // Node rows start at row 1 because row 0 of the right grid holds the index buttons;
            // this keeps each node level with its shard cells.
            leftPane.add(nodeButton, 0, i+1);
            // The index list and the header buttons are recreated for every node, so row 0 gets
            // one header button per index for each node.
            List<String> indexNames = connection.getIndexNames();
            for (int j = 0; j < indexNames.size(); j++) {
                String idxName = indexNames.get(j);
                Button indexButton = new Button(idxName);
                indexButton.setGraphic(Dialogs.isHiDpi() ? new ImageView(folderIcon2x) : new ImageView(folderIcon));
                indexButton.setTooltip(new Tooltip(idxName));
                indexButton.setOnAction((event) -> {
                    // The index is looked up by name when the button is clicked, not when it is
                    // built.
                    Dialogs.show(Action.Index, connection.findIndex(idxName));
                    rebuildPanes();
                });
                rightPane.add(indexButton, j, 0);
                FlowPane shardsPane = new FlowPane();
                // Cell (j, i+1) holds the shards of index j on node i.
                rightPane.add(shardsPane, j, i+1);
                ArrayList<Column> shards = connection.getTables().get(i).getColumnsByName(idxName);
                // Reserves 48 pixels per shard; for example, 5 shards give a preferred width of
                // 240.
                shardsPane.setPrefWidth(48 * shards.size());
                for (Column shard : shards) {
                    // The label is the shard's position; the filled star and Primary tooltip mark
                    // primary shards, and the outlined star marks the others.
                    Button shardButton = new Button("" + shard.getPosition());
                    shardButton.setOnAction(event -> {
                        Dialogs.show(Action.Shard, connection, shard);
                        rebuildPanes();
                    });
                    if (shard.isPrimary()) {
                        shardButton.setGraphic(Dialogs.isHiDpi() ? new ImageView(starIcon2x) : new ImageView(starIcon));
                        shardButton.setTooltip(new Tooltip("Primary " + shard.getType()));
                    } else {
                        shardButton.setGraphic(Dialogs.isHiDpi() ? new ImageView(starBorderIcon2x) : new ImageView(starBorderIcon));
                        shardButton.setTooltip(new Tooltip("Secondary " + shard.getType()));
                    }
                    shardsPane.getChildren().add(shardButton);
                }
            }
        }
    }
}
