/*
 * Stand-in for the VPN (SDP) SDK's OnServiceCallback: the app passes an empty implementation.
 */
package com.idsmanager.idaas.sdp.iservice;

public interface OnServiceCallback {
}
