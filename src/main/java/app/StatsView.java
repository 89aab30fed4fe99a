/*
 * Shows live cluster statistics as rolling area charts of document counts, index size, heap memory
 * and file system space, plus a status colour. An AnimationTimer started by attach polls about
 * once a second through a background Service. Each successful fetch appends one time-stamped point
 * to every series and trims each series to the last MAX_POINTS; a failed fetch stops the timer and
 * shows the error. attach must follow initialize, since the timer and the handlers are created
 * there, and result stops polling when the view closes.
 */
package app;

import app.client.ElasticClient;
import app.client.SearchException;
import app.core.Cluster;
import app.core.ClusterStats;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public final class StatsView implements Dialog {
    /**
     * Points kept per series; at one fetch a second this is roughly the last thirty seconds.
     */
    private static final int MAX_POINTS = 30;
    private static final long NANOS_PER_SECOND = 1_000_000_000;

    private Cluster server;
    /**
     * Series are created once and added to their charts in initialize; the success handler only
     * appends to them and trims them.
     */
    private final XYChart.Series<String, Number> totalDocsSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> deletedDocsSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> indexSizeSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> memTotalSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> memUsedSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> fsTotalSeries = new XYChart.Series<>();
    private final XYChart.Series<String, Number> fsUsedSeries = new XYChart.Series<>();
    private AnimationTimer timer;
    // the stats are fetched off the UI thread and drawn when they arrive
    private final Service<ClusterStats> fetch = new Service<ClusterStats>() {
        @Override
        protected Task<ClusterStats> createTask() {
            return new Task<ClusterStats>() {
                @Override
                protected ClusterStats call() throws SearchException {
                    // Reads server on the worker thread, so attach must set it before the timer
                    // first restarts the service.
                    return ElasticClient.fetchStats(server);
                }
            };
        }
    };

    @FXML
    private AnchorPane paneView;
    @FXML
    private Label cluster;
    @FXML
    private Label status;
    @FXML
    private AreaChart<String, Number> chartDocs = new AreaChart<>(new CategoryAxis(), new NumberAxis());
    @FXML
    private AreaChart<String, Number> chartIndexSize = new AreaChart<>(new CategoryAxis(), new NumberAxis());
    @FXML
    private AreaChart<String, Number> chartMem = new AreaChart<>(new CategoryAxis(), new NumberAxis());
    @FXML
    private AreaChart<String, Number> chartFs = new AreaChart<>(new CategoryAxis(), new NumberAxis());

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        totalDocsSeries.setName("Total");
        deletedDocsSeries.setName("Deleted");
        indexSizeSeries.setName("Size");
        memTotalSeries.setName("Total");
        memUsedSeries.setName("Used");
        fsTotalSeries.setName("Total");
        fsUsedSeries.setName("Used");
        chartDocs.setCursor(Cursor.CROSSHAIR);
        chartDocs.getData().add(totalDocsSeries);
        chartDocs.getData().add(deletedDocsSeries);
        chartIndexSize.setCursor(Cursor.CROSSHAIR);
        chartIndexSize.getData().add(indexSizeSeries);
        chartMem.setCursor(Cursor.CROSSHAIR);
        chartMem.getData().add(memTotalSeries);
        chartMem.getData().add(memUsedSeries);
        chartFs.setCursor(Cursor.CROSSHAIR);
        chartFs.getData().add(fsTotalSeries);
        chartFs.getData().add(fsUsedSeries);
        // Labels carry minutes and seconds only, for example "07:42", with no hour.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        // Runs on the JavaFX thread once a fetch succeeds, so the charts and the status label can
        // be changed directly here.
        fetch.setOnSucceeded(event -> {
            ClusterStats stats = fetch.getValue();
            String strDate = format.format(Calendar.getInstance().getTime());
            // The status value is used directly as the CSS background colour of the label.
            status.setStyle("-fx-background-color: " + stats.status + ";");
            totalDocsSeries.getData().add(new XYChart.Data<>(strDate, stats.docCount));
            deletedDocsSeries.getData().add(new XYChart.Data<>(strDate, stats.deletedCount));
            // Byte counts are divided by 1,000,000 for the charts, so 250,000,000 bytes plots as
            // 250; the file system values use a double divisor so they keep their fractions.
            indexSizeSeries.getData().add(new XYChart.Data<>(strDate, stats.storeSizeBytes / 1_000_000));
            memTotalSeries.getData().add(new XYChart.Data<>(strDate, stats.heapMaxBytes / 1_000_000));
            memUsedSeries.getData().add(new XYChart.Data<>(strDate, stats.heapUsedBytes / 1_000_000));
            fsTotalSeries.getData().add(new XYChart.Data<>(strDate, stats.fsTotalBytes / 1_000_000.));
            fsUsedSeries.getData().add(new XYChart.Data<>(strDate, stats.fsUsedBytes / 1_000_000.));
            // Each series grows by one per fetch, so the excess is normally one: with 31 points,
            // remove(0, 1) drops the oldest and keeps the newest 30.
            if (totalDocsSeries.getData().size() > MAX_POINTS) {
                totalDocsSeries.getData().remove(0, totalDocsSeries.getData().size() - MAX_POINTS);
            }
            if (deletedDocsSeries.getData().size() > MAX_POINTS) {
                deletedDocsSeries.getData().remove(0, deletedDocsSeries.getData().size() - MAX_POINTS);
            }
            if (indexSizeSeries.getData().size() > MAX_POINTS) {
                indexSizeSeries.getData().remove(0, indexSizeSeries.getData().size() - MAX_POINTS);
            }
            if (memTotalSeries.getData().size() > MAX_POINTS) {
                memTotalSeries.getData().remove(0, memTotalSeries.getData().size() - MAX_POINTS);
            }
            if (memUsedSeries.getData().size() > MAX_POINTS) {
                memUsedSeries.getData().remove(0, memUsedSeries.getData().size() - MAX_POINTS);
            }
            if (fsTotalSeries.getData().size() > MAX_POINTS) {
                fsTotalSeries.getData().remove(0, fsTotalSeries.getData().size() - MAX_POINTS);
            }
            if (fsUsedSeries.getData().size() > MAX_POINTS) {
                fsUsedSeries.getData().remove(0, fsUsedSeries.getData().size() - MAX_POINTS);
            }
        });
        fetch.setOnFailed(event -> {
            // Polling stops on the first failure and does not resume in this view.
            timer.stop();
            Dialogs.showError(fetch.getException());
        });
        timer = new AnimationTimer() {
            // timestamp of the last update in nanoseconds.
            private long lastTime = 0;

            @Override
            public void handle(long now) {
                // handle runs every frame. A fetch starts only when at least a second has passed
                // since the last start and the previous fetch has finished, so slow responses
                // stretch the interval instead of stacking requests.
                if (now - lastTime >= NANOS_PER_SECOND && !fetch.isRunning()) {
                    fetch.restart();
                    lastTime = now;
                }
            }
        };
    }

    @FXML
    public void hotKeys(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ESCAPE)) {
            paneView.getScene().getWindow().hide();
        }
    }

    @Override
    public void attach(Object... objects) {
        server = (Cluster) objects[0];
        cluster.setText(server.toString());
        // server is set first because every fetch started by the timer reads it.
        timer.start();
        paneView.requestFocus();
    }

    @Override
    public Object result() {
        // Stops polling and cancels any fetch in flight; the view has no value to return.
        timer.stop();
        fetch.cancel();
        return null;
    }
}
