/*
 * Watches the system default network and reports to a Listener whether it has both the Internet
 * and validated capabilities. start registers a fresh callback whose events are posted to the main
 * thread, and each event runs only while the generation still matches the value captured at that
 * start. Because stop bumps the generation, events still queued from an earlier callback are
 * dropped. current holds the network last announced as available, and only events about it reach
 * the listener.
 */
package com.draretra.frytally;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

/** Tracks whether the app's current default Network is validated Internet reachability. */
public final class ValidatedNetwork {
    public interface Listener { void changed(boolean validated); }

    private final Context context;
    private final ConnectivityManager manager;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback callback;
    private Network current;
    private int generation;

    public ValidatedNetwork(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        manager = (ConnectivityManager) this.context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    public void start() {
        // stop first removes any earlier callback and reports false, so a start without permission
        // or without ConnectivityManager leaves the listener at false.
        stop();
        final int token = ++generation;
        if (context.checkSelfPermission(
                android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED || manager == null)
            return;
        callback = new ConnectivityManager.NetworkCallback() {
            private void post(Runnable r) {
                main.post(() -> { if (token == generation) r.run(); });
            }
            @Override public void onAvailable(Network network) {
                // A newly available network reports false until a capabilities change shows that
                // it is validated.
                post(() -> { current = network; listener.changed(false); });
            }
            @Override public void onCapabilitiesChanged(Network network,
                    NetworkCapabilities caps) {
                final boolean validated = caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                post(() -> {
                    if (network.equals(current)) listener.changed(validated);
                });
            }
            @Override public void onLost(Network network) {
                post(() -> {
                    if (network.equals(current)) {
                        current = null;
                        listener.changed(false);
                    }
                });
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            callback = null;
            listener.changed(false);
        }
    }

    public void stop() {
        generation++;
        current = null;
        if (callback != null) {
            try { manager.unregisterNetworkCallback(callback); }
            catch (RuntimeException ignored) {}
            callback = null;
        }
        // The listener is called directly here, not posted, on every stop, including the one that
        // start makes.
        listener.changed(false);
    }
}
