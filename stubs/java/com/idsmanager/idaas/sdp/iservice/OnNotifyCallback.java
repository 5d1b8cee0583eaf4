/*
 * Stand-in for the VPN (SDP) SDK's OnNotifyCallback: the app passes an empty implementation.
 */
package com.idsmanager.idaas.sdp.iservice;

public interface OnNotifyCallback {
}
