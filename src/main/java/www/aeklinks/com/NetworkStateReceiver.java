/*
 * Tracks whether the device has an active network and tells registered listeners when that
 * changes. The constructor registers this receiver for connectivity broadcasts and records the
 * starting state. Each broadcast that carries extras recomputes the state, and listeners hear
 * about it only when it flips. A newly added listener is told the current state straight away.
 */
package www.aeklinks.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

	private ConnectivityManager connectivityManager;
	private boolean connected;
	private List<NetworkListener> listeners = new ArrayList<>();

	public NetworkStateReceiver(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, intentFilter);

		// Records the starting state so that addListener can report it at once; no listeners exist
		// yet, so a change found here notifies no one.
		updateConnectionState();
	}

	@Override public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		if (updateConnectionState()) {
			notifyListeners();
		}
	}

	/**
	 * Returns true only when the state differs from the last one seen. A network that is still
	 * connecting already counts as connected.
	 */
	private boolean updateConnectionState() {
		boolean oldState = connected;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return oldState != connected;
	}

	private void notifyListeners() {
		for (NetworkListener listener : listeners) {
			notifyListener(listener);
		}
	}

	private void notifyListener(NetworkListener listener) {
		if (listener != null) {
			if (connected) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
	}

	/**
	 * The list allows duplicates, so a listener added twice is notified twice for each change.
	 */
	public void addListener(NetworkListener listener) {
		listeners.add(listener);
		notifyListener(listener);
	}

	public void removeListener(NetworkListener listener) {
		listeners.remove(listener);
	}

	public interface NetworkListener {
		void onDisconnected();
		void onConnected();
	}


}
