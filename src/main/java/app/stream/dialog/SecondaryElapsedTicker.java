/*
 * Each run adds one to ControlPanelDialog2's elapsedSeconds, refreshes its shown time, and reposts
 * 1000 ms later while a handler exists.
 */
package app.stream.dialog;

public class SecondaryElapsedTicker implements Runnable {
    public final ControlPanelDialog2 dialog;

    public SecondaryElapsedTicker(ControlPanelDialog2 dialog) {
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
