/*
 * Each run adds one to the dialog's elapsedSeconds, refreshes the shown time, and reposts itself
 * 1000 ms later while a handler exists.
 */
package app.stream.dialog;

public class ElapsedTicker implements Runnable {
    public final ControlPanelDialog dialog;

    public ElapsedTicker(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.elapsedSeconds += 1;
        dialog.updateElapsedTime();
        if (dialog.handler != null) {
            dialog.handler.postDelayed(this, 1000);
        }
    }
}
