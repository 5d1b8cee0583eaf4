/*
 * Stand-in for the VPN (SDP) SDK's manager. initVPN checks the licence with the vendor's licence
 * server; this stand-in plays that server and always refuses, so initVPN returns false, the SDK
 * stays uninitialized and open/resume do nothing (logged). pause/close of an uninitialized SDK
 * are no-ops, as in the SDK.
 */
package com.idsmanager.idaas.sdp;

import android.content.Context;
import android.util.Log;

import com.idsmanager.idaas.sdp.iservice.OnNotifyCallback;
import com.idsmanager.idaas.sdp.iservice.OnServiceCallback;
import com.idsmanager.idaas.sdp.iservice.SdpActivity;
import com.idsmanager.logger.LogServiceImpl;

import java.util.Map;

public class IDaaSSDPMnager {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean initVPN(String license, LogServiceImpl log, Context context, Map<String, String> extras) {
        initialized = checkLicence(license);
        Log.i("IDaaSSDPMnager", "initVPN licence " + (initialized ? "accepted" : "refused"));
        return initialized;
    }

    /** The licence server stand-in: it refuses every licence. */
    private static boolean checkLicence(String license) {
        return false;
    }

    public static void openVPN(String userId, String token, SdpActivity activity, int requestCode,
                               OnNotifyCallback notify, OnServiceCallback service) {
        if (!initialized) {
            Log.w("IDaaSSDPMnager", "openVPN: not initialized");
        }
    }

    public static void pauseVPN() {
        if (!initialized) Log.w("IDaaSSDPMnager", "pauseVPN: not initialized");
    }

    public static void resumeVPN(SdpActivity activity, OnServiceCallback service) {
        if (!initialized) Log.w("IDaaSSDPMnager", "resumeVPN: not initialized");
    }

    public static void closeVPN() {
        initialized = false;
    }
}
