/*
 * Tracks background tasks in a static map keyed by task id and drives shared UI controls from
 * their state changes. The progress bar and the success and finish buttons are optional static
 * slots set by the caller, and a null slot is skipped. startTask installs the state handlers,
 * registers the task and then starts it. Each terminal state removes the task and hides the
 * progress bar once no tracked task remains.
 */
package app.client;

import app.task.BackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

public final class TaskRunner {
    private static ProgressBar progressBar;
    private static final ConcurrentHashMap<Integer, BackgroundTask<?>> runningTasks = new ConcurrentHashMap<>();
    private static Button successButton;
    private static Button finishButton;

    public static void setProgressBar(ProgressBar progressBar) {
        TaskRunner.progressBar = progressBar;
    }

    public static void setSuccessButton(Button successButton) {
        TaskRunner.successButton = successButton;
    }

    public static void setFinishButton(Button finishButton) {
        TaskRunner.finishButton = finishButton;
    }

    public static void clearFinishButton() {
        TaskRunner.finishButton = null;
    }

    /**
     * Returns a copy, so callers can iterate it while tasks are added or removed.
     */
    public static List<BackgroundTask<?>> getRunningTasks() {
        return new ArrayList<>(runningTasks.values());
    }

    public static void start(BackgroundTask<?> task) {
        startTask(task, false);
    }

    public static void startTask(BackgroundTask<?> task, boolean enableSuccessButton) {
        task.setOnRunning((WorkerStateEvent e) -> {
            if (null != progressBar) {
                progressBar.setVisible(true);
            }
        });
        task.setOnFailed((WorkerStateEvent e) -> {
            // Removal comes before the emptiness check, so a bar shared by several tasks is hidden
            // only when the last of them ends.
            runningTasks.remove(task.getId());
            if (null != progressBar && runningTasks.isEmpty()) {
                progressBar.setVisible(false);
            }

            if (null != finishButton) {
                finishButton.fire();
            }
        });
        task.setOnCancelled((WorkerStateEvent e) -> {
            runningTasks.remove(task.getId());
            if (null != progressBar && runningTasks.isEmpty()) {
                progressBar.setVisible(false);
            }
            if (null != finishButton) {
                finishButton.fire();
            }
        });
        task.setOnSucceeded((WorkerStateEvent e) -> {
            runningTasks.remove(task.getId());
            if (null != progressBar && runningTasks.isEmpty()) {
                progressBar.setVisible(false);
            }
            if (null != finishButton) {
                finishButton.fire();
            }
            // The success button fires only for tasks started with enableSuccessButton true; the
            // finish button fires on success, failure and cancellation alike.
            if (null != successButton && enableSuccessButton) {
                successButton.fire();
            }
        });
        // The task is registered before it starts so the terminal handlers can find its entry; a
        // task whose id is already present replaces the earlier entry.
        runningTasks.put(task.getId(), task);
        task.start();
    }

    /**
     * Does nothing for a null task or one that is not running.
     */
    public static void cancelTask(BackgroundTask task) {
        if (null != task && task.isRunning()) {
            task.cancel();
        }
    }
}
