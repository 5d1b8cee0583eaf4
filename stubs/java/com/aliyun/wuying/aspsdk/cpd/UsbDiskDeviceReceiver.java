package com.aliyun.wuying.aspsdk.cpd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the CPD library's media broadcast receiver. The library reacts to mounts on its
 * own side; the stand-in has no disk driver, so it only takes the broadcast.
 */
public class UsbDiskDeviceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
