/*
 * A process-wide singleton registers one callback for the default network between startMonitor and
 * stopMonitor and fans each available or lost event out to the registered listeners, with a
 * NetworkInfo built from the network's capabilities. The listener list and the monitoring flag
 * share the instance lock, and delivery iterates a copy. bindSocketToNetwork does not depend on
 * monitoring and binds the whole process.
 */
package com.aliyun.wuying.aspsdk.aspengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import app.engine.util.Logger;

/**
 * Watches the default network and tells its listeners when one becomes available or is lost.
 */
public class NetworkMonitor {

    /**
     * Created by the first getInstance; later calls ignore the Context they pass.
     */
    private static NetworkMonitor instance;

    private final ConnectivityManager connectivityManager;
    /**
     * Changed only under the instance lock and holds each listener at most once.
     */
    private final List<NetworkChangeListener> listeners = new ArrayList<>();
    private boolean monitoring = false;

    public interface NetworkChangeListener {
        void onNetworkAvailable(NetworkInfo info);

        void onNetworkLost(NetworkInfo info);
    }

    /**
     * type is a NetworkCapabilities transport (TRANSPORT_WIFI, TRANSPORT_CELLULAR, ...), -1 when
     * unknown.
     */
    public static class NetworkInfo {
        public final int type;
        public final long handle;

        public NetworkInfo(int type, long handle) {
            this.type = type;
            this.handle = handle;
        }
    }

    /**
     * One callback object for the monitor's lifetime, so stopMonitor unregisters the same instance
     * startMonitor registered.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            NetworkInfo info = infoOf(network);
            // Iterates a copy taken under the lock, so a listener that unregisters during delivery
            // does not disturb the loop.
            for (NetworkChangeListener listener : snapshot()) {
                listener.onNetworkAvailable(info);
            }
        }

        @Override
        public void onLost(Network network) {
            NetworkInfo info = infoOf(network);
            for (NetworkChangeListener listener : snapshot()) {
                listener.onNetworkLost(info);
            }
        }
    };

    private NetworkMonitor(Context context) {
        // Uses the application context so the singleton holds no Activity; a null service leaves
        // monitoring and binding disabled.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    public synchronized void registerListener(NetworkChangeListener listener) {
        // Null and duplicate listeners are ignored; duplicates are found by equals.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<NetworkChangeListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    public synchronized void startMonitor() {
        // Repeated starts are no-ops, so the callback is registered at most once.
        if (monitoring || connectivityManager == null) {
            return;
        }
        connectivityManager.registerDefaultNetworkCallback(callback);
        monitoring = true;
    }

    public synchronized void stopMonitor() {
        if (!monitoring) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(callback);
        monitoring = false;
    }

    private NetworkInfo infoOf(Network network) {
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        // Transports are tried in the order Wi-Fi, cellular, Ethernet, VPN and the first match
        // wins: a network with both Wi-Fi and VPN transports reports TRANSPORT_WIFI; no
        // capabilities or none of the four give -1.
        int type = -1;
        if (caps != null) {
            for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_VPN}) {
                if (caps.hasTransport(transport)) {
                    type = transport;
                    break;
                }
            }
        }
        return new NetworkInfo(type, network.getNetworkHandle());
    }

    /**
     * Binds the process to a network of the given transport type. false when there is none.
     */
    public boolean bindSocketToNetwork(int networkType, String host) {
        if (connectivityManager == null) {
            return false;
        }
        // The first network in getAllNetworks order with that transport is used and host is only
        // logged; bindProcessToNetwork then routes every new socket of the process, not only one
        // for host.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(networkType)) {
                Logger.logInfo("NetworkMonitor", "bind to network " + network + " for " + host);
                return connectivityManager.bindProcessToNetwork(network);
            }
        }
        return false;
    }
}
