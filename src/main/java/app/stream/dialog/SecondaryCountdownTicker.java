/*
 * Counts ControlPanelDialog2's remainingSeconds down: each run subtracts one, shows it, and
 * reposts after 1000 ms while positive; at zero it shows 0 once more and stops.
 */
package app.stream.dialog;

public class SecondaryCountdownTicker implements Runnable {
    public final ControlPanelDialog2 dialog;

    public SecondaryCountdownTicker(ControlPanelDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.remainingSeconds > 0) {
            dialog.updateTimer(dialog.remainingSeconds -= 1);
            if (dialog.handler != null) {
                dialog.handler.postDelayed(this, 1000);
            }
        } else {
            dialog.updateTimer(0);
        }
    }
}
