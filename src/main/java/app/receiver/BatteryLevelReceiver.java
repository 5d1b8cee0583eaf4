/*
 * Turns a battery broadcast into a whole-number percentage and a charging flag. When a session
 * host exists, it writes that percentage as text and progress on the host's float view and picks
 * one of five battery icons in 20-point bands.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import app.stream.AppContext;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.layout.FloatView;

import app.ids.DrawableIds;

public class BatteryLevelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast keeps the fraction, and the int cast truncates it: level 33 of scale 200
        // gives 16.5, shown as 16. If both extras are missing, -1/-1 gives 100.
        int batteryPct = (int) ((float) level / scale * 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging, so a full battery reports as charging just like
        // one that is still filling.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        Log.e("BatteryLevelReceiver", "update batteryPct: " + batteryPct + ", isCharging: " + isCharging);
        if (AppContext.getInstance().sessionHost != null) {
            // The session host must be a StreamViewActivity, or this cast throws.
            FloatView floatView = ((StreamViewActivity) AppContext.getInstance().sessionHost).floatView;
            // All three views must exist, or nothing on the float view is updated.
            if (floatView != null && floatView.subtitleText != null && floatView.iconImage != null && floatView.progressView != null) {
                floatView.subtitleText.setText(String.valueOf(batteryPct));
                floatView.progressView.setProgress(batteryPct);
                // The bands end at 20, 40, 60, 80 and 100, so 45 shows the 60 icon. Negative
                // values fall into the first band, and anything above 100 leaves the icon
                // unchanged.
                if (batteryPct <= 20) {
                    floatView.iconImage.setImageResource(isCharging ? DrawableIds.batteryCharging20 : DrawableIds.battery20);
                } else if (batteryPct <= 40) {
                    floatView.iconImage.setImageResource(isCharging ? DrawableIds.batteryCharging40 : DrawableIds.battery40);
                } else if (batteryPct <= 60) {
                    floatView.iconImage.setImageResource(isCharging ? DrawableIds.batteryCharging60 : DrawableIds.battery60);
                } else if (batteryPct <= 80) {
                    floatView.iconImage.setImageResource(isCharging ? DrawableIds.batteryCharging80 : DrawableIds.battery80);
                } else if (batteryPct <= 100) {
                    floatView.iconImage.setImageResource(isCharging ? DrawableIds.batteryCharging100 : DrawableIds.battery100);
                }
            }
        }
    }
}
