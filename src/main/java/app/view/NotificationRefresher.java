/*
 * While the view's animating flag is set, refreshes its time text and reposts itself on the view's
 * handler every 60000 ms; the chain stops when the flag clears.
 */
package app.view;

import com.aliyun.wuying.mobilecore.view.NotificationView;

public class NotificationRefresher implements Runnable {
    public final NotificationView view;

    public NotificationRefresher(NotificationView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (this.view.animating) {
            this.view.updateTimeText();
            this.view.handler.postDelayed(this, 60000);
        }
    }
}
