/*
 * Counts the dialog's countdownSeconds down: each run decrements and shows it, then reposts after
 * 1000 ms while positive; from 2 it shows 1, then 0, then 0 again and stops.
 */
package app.stream.dialog;

public class CountdownTicker implements Runnable {
    public final ControlPanelDialog dialog;

    public CountdownTicker(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog.countdownSeconds > 0) {
            dialog.updateCountdown(--dialog.countdownSeconds);
            if (dialog.handler != null) {
                dialog.handler.postDelayed(this, 1000);
            }
        } else {
            dialog.updateCountdown(0);
        }
    }
}
