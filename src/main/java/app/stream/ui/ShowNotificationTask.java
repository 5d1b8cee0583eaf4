/*
 * Runnable posted onto the notification view that fills the banner with title, content and time,
 * lays it out for the device and orientation, and slides it in. It then schedules a
 * NotificationRefresher 60 s later, replacing any runnable still pending from an earlier banner.
 */
package app.stream.ui;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;

import app.input.ScreenSizeUtil;
import app.view.NotificationRefresher;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.view.NotificationView;

public class ShowNotificationTask implements Runnable {
    public final StreamViewActivity activity;
    public final String title;
    public final String content;
    public final String time;

    public ShowNotificationTask(StreamViewActivity activity, String title, String content, String time) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.time = time;
    }

    @Override
    public void run() {
        activity.notificationView.setTitle(title);
        activity.notificationView.setContent(content);
        activity.notificationView.setTime(time);
        NotificationView notificationView = activity.notificationView;
        // Phones in portrait center the banner. Tablets and landscape align it right with extra
        // right padding.
        if (!ScreenSizeUtil.isTablet() && notificationView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            notificationView.rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            notificationView.rootLayout.setPadding(ScreenSizeUtil.dpToPx(13.0f), ScreenSizeUtil.paddingPixels, ScreenSizeUtil.dpToPx(13.0f), 0);
        } else {
            notificationView.rootLayout.setGravity(Gravity.RIGHT);
            notificationView.rootLayout.setPadding(ScreenSizeUtil.dpToPx(13.0f), ScreenSizeUtil.dpToPx(13.0f), ScreenSizeUtil.paddingPixels + ScreenSizeUtil.dpToPx(13.0f), 0);
        }
        notificationView.rootLayout.setVisibility(View.VISIBLE);
        // The banner starts 500 px above its place and animates down to 0 over 300 ms.
        notificationView.setTranslationY(-500);
        notificationView.animate().translationY(0).setDuration(300).start();
        notificationView.animating = true;
        // Stores the wall-clock show time on the view beside the animating flag.
        notificationView.timestamp = System.currentTimeMillis();
        // Removing the old runnable leaves only this banner's timer pending on the handler.
        if (notificationView.dismissRunnable != null) {
            notificationView.handler.removeCallbacks(notificationView.dismissRunnable);
        }
        notificationView.dismissRunnable = new NotificationRefresher(notificationView);
        notificationView.updateTimeText();
        // The new runnable runs once, 60 s after this banner is shown.
        notificationView.handler.postDelayed(notificationView.dismissRunnable, 60000);
    }
}
