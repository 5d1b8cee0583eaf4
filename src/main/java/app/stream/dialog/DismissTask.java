/*
 * Refreshes the owning dialog's adapter, so its list rebinds every row when this runnable runs.
 */
package app.stream.dialog;

public class DismissTask implements Runnable {
    public final ControlPanelDialog dialog;

    public DismissTask(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.adapter.notifyDataSetChanged();
    }
}
