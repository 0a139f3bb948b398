/*
 * Notifies listeners when a connectivity broadcast arrives while a network is connected. The first
 * added listener registers one receiver with the context, and each broadcast re-checks the active
 * network through isConnected before notifying the shared set.
 */
package us.telmemex.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public final class ConnectivityMonitor {
    private final Context context;

    private final Set<ConnectivityListener> listeners = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Listeners hear only changes that leave the device connected; losing the network
            // notifies nobody.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isConnected()) {
                    for (final ConnectivityListener listener : listeners) {
                        // A listener's exception is swallowed so the remaining listeners are still
                        // notified.
                        try {
                            listener.onConnectivityChanged();
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }
        }
    };

    private boolean registered;

    public ConnectivityMonitor(final Context context) {
        this.context = context;
    }

    public void addListener(final ConnectivityListener listener) {
        // The flag keeps the receiver registered once, however many listeners are added.
        if (!registered) {
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(receiver, filter);

            registered = true;
        }

        // The set ignores a listener already present, so it is notified once per broadcast.
        listeners.add(listener);
    }

    // Assumes a connection when the network state cannot be queried.
    public boolean isConnected() {
        boolean connected = true;

        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();

            // With no active network, info is null and the result is false.
            connected = info != null && info.isConnected();
        } catch (final Exception ignored) {
        }

        return connected;
    }

    public interface ConnectivityListener {
        void onConnectivityChanged();
    }
}
