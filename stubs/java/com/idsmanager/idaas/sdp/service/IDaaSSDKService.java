/*
 * Stand-in for the VPN (SDP) SDK's service: takes the activity results the SDK's own screens
 * return. Without an initialized SDK there is nothing to hand them to.
 */
package com.idsmanager.idaas.sdp.service;

import android.content.Intent;
import android.util.Log;

import com.idsmanager.idaas.sdp.IDaaSSDPMnager;

public class IDaaSSDKService {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("IDaaSSDKService", "onActivityResult " + requestCode + "/" + resultCode + " initialized=" + IDaaSSDPMnager.isInitialized());
    }
}
