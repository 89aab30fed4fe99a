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
        leftPane.getChildren().clear();
        rightPane.getChildren().clear();
        ArrayList<Table> tablesList = connection.getTables();
        for (int i = 0; i < tablesList.size(); i++) {
            Button tn = new Button(tablesList.get(i).getName());
            if (tablesList.get(i).isView()) {
                tn.setGraphic(Dialogs.isHiDpi() ? new ImageView(starIcon2x) : new ImageView(starIcon));
                tn.setTooltip(new Tooltip("Master"));
            } else {
                tn.setGraphic(Dialogs.isHiDpi() ? new ImageView(starBorderIcon2x) : new ImageView(starBorderIcon));
                tn.setTooltip(new Tooltip("Slave"));
            }
            leftPane.add(tn, 0, i+1);
            List<String> indexNames = connection.getIndexNames();
            for (int j = 0; j < indexNames.size(); j++) {
                String idxName = indexNames.get(j);
                Button idx = new Button(idxName);
                idx.setGraphic(Dialogs.isHiDpi() ? new ImageView(folderIcon2x) : new ImageView(folderIcon));
                idx.setTooltip(new Tooltip(idxName));
                idx.setOnAction((event) -> {
                    Dialogs.show(Action.Index, connection.findIndex(idxName));
                    rebuildPanes();
                });
                rightPane.add(idx, j, 0);
                FlowPane columns = new FlowPane();
                rightPane.add(columns, j, i+1);
                ArrayList<Column> list = connection.getTables().get(i).getColumnsByName(idxName);
                columns.setPrefWidth(48 * list.size());
                for (Column column : list) {
                    Button cbox = new Button("" + column.getPosition());
                    cbox.setOnAction(event -> {
                        Dialogs.show(Action.Shard, connection, column);
                        rebuildPanes();
                    });
                    if (column.isNullable()) {
                        cbox.setGraphic(Dialogs.isHiDpi() ? new ImageView(starIcon2x) : new ImageView(starIcon));
                        cbox.setTooltip(new Tooltip("Primary " + column.getType()));
                    } else {
                        cbox.setGraphic(Dialogs.isHiDpi() ? new ImageView(starBorderIcon2x) : new ImageView(starBorderIcon));
                        cbox.setTooltip(new Tooltip("Secondary " + column.getType()));
                    }
                    columns.getChildren().add(cbox);
                }
            }
        }
    }
}
