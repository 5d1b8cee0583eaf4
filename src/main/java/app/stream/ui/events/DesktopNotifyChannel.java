/*
 * Receives JSON messages on the agent channel and turns five desktop notification templates into
 * on-screen notices. Title and content come from titleMap and contentMap, in English or Chinese
 * according to the app language. The two shutdown-client templates show a timed banner through
 * ShowNotificationTask. The other three show a QuotaInsufficientDialog on the UI thread and send
 * back a cancelResgwRetryTask command tied to the message's messageId and traceId. Any exception
 * ends handling without output.
 */
package app.stream.ui.events;

import android.view.ViewGroup;

import app.stream.AppContext;
import app.stream.dialog.QuotaInsufficientDialog;
import app.stream.ui.ShowNotificationTask;

import com.aliyun.wuying.aspsdk.aspengine.EDSAgentChannel;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DesktopNotifyChannel extends EDSAgentChannel {
    public final EngineListener owner;

    public DesktopNotifyChannel(EngineListener engineListener) {
        this.owner = engineListener;
    }

    public static void showDialog(QuotaInsufficientDialog quotaInsufficientDialog) {
        quotaInsufficientDialog.show(
                AppContext.getInstance().streamActivity.getSupportFragmentManager(), "mQuotaInsufficientDialog");
    }

    @Override
    public void onReceiveData(byte[] bytes) {
        try {
            // The bytes are decoded with the platform default charset.
            String text = new String(bytes);
            Log.i("ASPEngineJ", "onReceiveData from EDSAgentChannel：" + text);
            JSONObject message = new JSONObject(text);
            JSONObject data = message.optJSONObject("data");
            if (data == null) {
                return;
            }
            String templateId = data.optString("templateId");
            // optString gives an empty string for a missing key, so messages without a templateId
            // are ignored.
            if (templateId == null || templateId.isEmpty()) {
                return;
            }

            if (templateId.equals("desktop_remaining_time_notify") ||
                    templateId.equals("desktop_less_than_one_hour_hibernate_countdown") ||
                    templateId.equals("desktop_less_than_one_hour_shutdown_countdown") ||
                    templateId.equals("sm_desktop_no_connect_shutdown_client") ||
                    templateId.equals("sm_desktop_no_hibernate_shutdown_client")) {

                boolean english = AppContext.functionality.getLanguageType() == WyFunctionality.LanguageType.ENGLISH;
                // Any language other than English reads the CN entry, and a missing titleMap or
                // contentMap throws so the outer catch drops the message.
                String title = data.optJSONObject("titleMap").optString(english ? "EN" : "CN");
                String content = data.optJSONObject("contentMap").optString(english ? "EN" : "CN");
                if ("sm_desktop_no_connect_shutdown_client".equals(templateId) || "sm_desktop_no_hibernate_shutdown_client".equals(templateId)) {
                    String gmtCreate = data.optString("gmtCreate");
                    // gmtCreate must carry milliseconds and a zone offset, and it is shown as
                    // HH:mm in the device's default time zone.
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                    Date createdAt = isoFormat.parse(gmtCreate);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

                    String time = timeFormat.format(createdAt);
                    StreamViewActivity activity = (StreamViewActivity) owner.host;
                    ViewGroup notificationView = activity.notificationView;
                    // The banner is posted to the view's thread, and with no notificationView
                    // nothing is shown.
                    if (notificationView != null) {
                        notificationView.post(new ShowNotificationTask(activity, title, content, time));
                        return;
                    }
                    return;
                }

                QuotaInsufficientDialog quotaInsufficientDialog = new QuotaInsufficientDialog(title, content, Intl.INSTANCE.getLocalized("got.it"));
                AppContext.getInstance().streamActivity.runOnUiThread(
                        () -> DesktopNotifyChannel.showDialog(quotaInsufficientDialog));

                // taskId and traceId echo the incoming message's messageId and traceId.
                JSONObject command = new JSONObject();
                command.put("name", "cancelResgwRetryTask");
                command.put("cmdType", 1);
                command.put("time", System.currentTimeMillis());
                command.put("taskId", message.opt("messageId"));
                command.put("traceId", message.opt("traceId"));
                command.put("retryType", 0);
                JSONObject payload = new JSONObject();
                payload.put("vmId", ((StreamViewActivity) AppContext.getInstance().sessionHost).desktopId);
                // The command is wrapped with the session host's desktopId as vmId and sent back
                // as bytes on this channel.
                payload.put("data", command);
                send(payload.toString().getBytes());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Optimize progress updates are ignored.
     */
    @Override
    public void onGEMSystemOptimizeProgressUpdate(byte[] bytes) {
    }
}
