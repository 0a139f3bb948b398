/*
 * Tests a monitor that reports whether the device is online and notifies listeners when a
 * connectivity broadcast arrives while connected. Each test sets the shadowed active network
 * through network, then either queries isConnected or sends the broadcast through broadcast and
 * counts listener calls in calls. JUnit builds a fresh instance per test, so the monitor and
 * counter start anew.
 */
package us.telmemex.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityMonitor monitor = new ConnectivityMonitor(app);
    private final Intent action = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    private int calls;

    private void network(final State state) {
        // A null state removes the active network entirely; any other state installs a Wi-Fi
        // network in that state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                state == null ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private void broadcast() {
        app.sendBroadcast(action);
        // Receivers run on the main looper, so it is drained before any assertion reads calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isConnectedReadsActiveNetwork() {
        network(State.CONNECTED);
        assertTrue(monitor.isConnected());
        network(State.DISCONNECTED);
        assertFalse(monitor.isConnected());
        network(null);
        assertFalse(monitor.isConnected());
    }

    @Test
    public void isConnectedAssumesOnlineWhenServiceCannotBeQueried() {
        network(null);
        // Every system service lookup throws, and the monitor is expected to report online instead
        // of failing.
        assertTrue(new ConnectivityMonitor(new ContextWrapper(app) {
            @Override
            public Object getSystemService(final String name) {
                throw new SecurityException();
            }
        }).isConnected());
    }

    @Test
    public void listenersRunOnceWhenConnectionComesUp() {
        network(State.CONNECTED);
        final ConnectivityMonitor.ConnectivityListener listener = () -> calls++;
        // This listener throws, yet the test expects the counting listener still to run.
        monitor.addListener(() -> {
            throw new IllegalStateException();
        });
        monitor.addListener(listener);
        monitor.addListener(listener);
        // Three addListener calls must register only one broadcast receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(action).size());
        broadcast();
        // The listener added twice counts only once.
        assertEquals(1, calls);
    }

    @Test
    public void nothingRunsWhileDisconnected() {
        monitor.addListener(() -> calls++);
        network(State.DISCONNECTED);
        broadcast();
        // Neither a disconnected network nor no network may trigger listeners.
        network(null);
        broadcast();
        assertEquals(0, calls);
    }
}
